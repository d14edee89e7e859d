package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * 当前这一局的可序列化直播数据。
 */
@Serializable
data class WolfLive(
    val record: WolfGameRecord,
    val asks: List<WolfAsk> = emptyList(),
    val thinking: List<Int> = emptyList(),
    val over: Boolean = false,
    val paused: Boolean = false,
    val stepMode: Boolean = false,
    val reviewing: Boolean = false
)
