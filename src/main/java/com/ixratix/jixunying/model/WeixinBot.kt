/*
 * Immutable serializable record describing one bot, with botId as the only value that must be
 * supplied.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults are optional when decoding, so input holding only botId still parses.
 */
@Serializable
data class WeixinBot(
    val botId: String,
    val userId: String = "",
    val status: String = "",
    val answering: Boolean = false,
    val boundAt: Long = 0,
    val lastMessageAt: Long = 0,
    val boundBy: String = "",
    val readFiles: Boolean = true,
    val shared: Boolean = false,
    val name: String = "",
    val lastText: String = "",
    val backup: String = "",
)
