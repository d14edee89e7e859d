/*
 * Describes, as one serializable value, whether a Weixin binding exists, its login and activity
 * state, and its bots.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills in keys missing from the input
 * instead of failing.
 */
@Serializable
data class WeixinInfo(
    val bound: Boolean = false,
    val status: String = "",
    val loginLink: String = "",
    val needVerifyCode: Boolean = false,
    val boundAt: Long = 0,
    val lastMessageAt: Long = 0,
    val answering: Boolean = false,
    val botId: String = "",
    val shared: Boolean = false,
    val bots: List<WeixinBot> = emptyList()
)
