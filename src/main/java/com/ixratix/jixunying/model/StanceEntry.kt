package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * 一条立场选择记录。
 */
@Serializable
data class StanceEntry(
    val memberId: String,
    val messageId: String,
    val askId: String = "", // 所回应的提问 id，可为空
    val option: String,
    val first: Boolean = false,
    val why: String = "",
    val by: String = "",
    val reason: String = "",
    val doubted: Boolean = false,
    val time: Long = 0L,
)
