package com.ixratix.jixunying.engine

/**
 * Orders pairs by their Int second value, largest first.
 */
class PairSecondDescendingComparator<T> : Comparator<Pair<T, Int>> {
    override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int {
        // Comparing b to a reverses natural order; equal values give zero.
        return b.second.compareTo(a.second)
    }
}
