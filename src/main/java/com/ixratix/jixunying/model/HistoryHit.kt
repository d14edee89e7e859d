package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 历史搜索命中的一条消息:所属会话 + 消息 id + 发送者 + 片段 + 时间。 */
@Serializable
data class HistoryHit(
    val convId: String,
    val convTitle: String,
    val messageId: String,
    val sender: String,
    val snippet: String,
    val time: Long,
)
