/*
 * Wraps a base comparator of score and hit pairs and, only when it reports a tie, breaks the tie
 * by the hit's time, with the larger time first.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.HistoryHit

import kotlin.comparisons.compareValues

private class ThenByHistoryTimeComparator(
    private val base: Comparator<Pair<Float, HistoryHit>>
) : Comparator<Pair<Float, HistoryHit>> {
    override fun compare(o1: Pair<Float, HistoryHit>, o2: Pair<Float, HistoryHit>): Int {
        // Any nonzero result from the base decides the order outright.
        base.compare(o1, o2).let { if (it != 0) return it }
        return compareValues(o2.second.time, o1.second.time)
    }
}
