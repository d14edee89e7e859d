/*
 * Orders score and hit pairs by their Float score, highest first, by swapping the arguments to
 * compareValues.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.HistoryHit

import kotlin.comparisons.compareValues

private class PairFirstDescendingComparator : Comparator<Pair<Float, HistoryHit>> {
    override fun compare(o1: Pair<Float, HistoryHit>, o2: Pair<Float, HistoryHit>) =
        compareValues(o2.first, o1.first)
}
