package com.ixratix.jixunying.model

/** 一次执行的时间线 —— 人说的话和工具干活夹着排。 */
sealed interface CodeEntry {
    /** 人说的话。key 是这句话前面最近一步工具的 id（前面没有就是 "start"）。 */
    data class Said(val text: String, val key: String) : CodeEntry
    data class Step(val step: ToolStep) : CodeEntry
}
