package com.ixratix.jixunying.engine

import kotlinx.serialization.Serializable

/** 微信消息游标，以及回复时需要复用的 contextToken */
@Serializable
internal data class WeixinCursor(
    val buf: String = "",
    val contextTokens: Map<String, String> = emptyMap(),
    /** 监听启动时刻（毫秒）——只答此后收到的消息 */
    val answerAfter: Long = 0L,
    /** 已答到的入站时间游标（ms）——下次只答更新的消息 */
    val answeredUntil: Long = 0L,
    /** 上次分享的时刻（毫秒） */
    val sharedAt: Long = 0L
)
