/*
 * A shared registry of on-screen rectangles keyed by guide target name. The active key selects
 * which target to highlight, and inDialog is kept alongside it as observable state.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

// 导览高亮目标：各器件登记自己的 rect，按当前 active 的 key 查找。
object GuideTargets {
    val rects = mutableStateMapOf<String, Rect>()
    var active by mutableStateOf<String?>(null)
    var inDialog by mutableStateOf(false)
    // active 可写 a|b|c：取最前一个已登记的 rect。
    fun rectOf(key: String?): Rect? = key?.split('|')?.firstNotNullOfOrNull { rects[it] }
    /**
     * Matches exactly, or by membership in a pipe-separated list: active "a|b" makes both a and b
     * active. A null active matches nothing.
     */
    fun isActive(key: String) = active?.let { it == key || (it.contains('|') && key in it.split('|')) } == true
}
