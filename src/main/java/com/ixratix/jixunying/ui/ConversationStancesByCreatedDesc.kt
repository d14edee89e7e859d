/*
 * A StanceTopic comparator that reverses createdAt order by passing b before a to compareValues.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.StanceTopic

import kotlin.comparisons.compareValues

class ConversationStancesByCreatedDesc : Comparator<StanceTopic> {
    override fun compare(a: StanceTopic, b: StanceTopic): Int =
        // 按创建时间倒序（新创建的在前）
        compareValues(b.createdAt, a.createdAt)
}
