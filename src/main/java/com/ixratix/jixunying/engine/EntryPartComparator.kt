/*
 * Sorts entry indexes by their source.part values using compareValues, so a null part sorts first.
 */
package com.ixratix.jixunying.engine

import kotlin.comparisons.compareValues

/** 按条目来源的 part 给条目下标排序。 */
private class EntryPartComparator(private val data: VecData) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int =
        compareValues(data.entries[a].source.part, data.entries[b].source.part)
}
