package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 时间线事件：某一天白天或夜晚的一条记录，text 承载可读文本。 */
@Serializable
data class WolfEvent(
    val day: Int,
    val night: Boolean,
    val kind: String,
    val actor: Int = 0,
    val target: Int = 0,
    val text: String = "",
    val visibleTo: List<Int> = emptyList(),
    val at: Long = 0,
)
