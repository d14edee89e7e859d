/*
 * Counts added and removed lines in a diff body and returns them as (added, deleted).
 */
package com.ixratix.jixunying.ui

// 从 diff 正文算增/删行数（忽略 +++/--- 文件头）。
object CodeDiffText {
    fun count(diff: String): Pair<Int, Int> {
        var add = 0; var del = 0
        diff.lineSequence().forEach { l ->
            when {
                // Headers are tested first, so "+a", "-b", "+++ x" gives (1, 1).
                l.startsWith("+++") || l.startsWith("---") -> Unit
                l.startsWith("+") -> add++
                l.startsWith("-") -> del++
            }
        }
        return add to del
    }
}
