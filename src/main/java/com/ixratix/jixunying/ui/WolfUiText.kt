/*
 * Formats a millisecond value as time text, and returns blank for zero or negative values.
 */
package com.ixratix.jixunying.ui

object WolfUiText {
    fun time(ms: Long): String {
        if (ms <= 0) return ""
        return formatTime(ms)
    }
}
