/*
 * Sorts stance entries by time ascending, earliest first, using compareValues on a.time and
 * b.time.
 */
package com.ixratix.jixunying.ui

import kotlin.comparisons.compareValues

class StanceEntryByTime : Comparator<com.ixratix.jixunying.model.StanceEntry> {
    override fun compare(a: com.ixratix.jixunying.model.StanceEntry, b: com.ixratix.jixunying.model.StanceEntry): Int =
        compareValues(a.time, b.time)
}
