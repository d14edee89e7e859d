/*
 * Orders stance topics by createdAt in ascending order, using compareValues on the two values.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.StanceTopic

import kotlin.comparisons.compareValues

internal class StanceTopicCreatedAtComparator : Comparator<StanceTopic> {
    override fun compare(o1: StanceTopic, o2: StanceTopic) =
        compareValues(o1.createdAt, o2.createdAt)
}
