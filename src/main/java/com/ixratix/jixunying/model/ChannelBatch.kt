package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

// 频道批次
@Serializable
data class ChannelBatch(
    val channel: String,                            // 频道标识
    val title: String = "",                         // 频道标题
    val messages: List<Message> = emptyList(),      // 消息列表
    val members: Map<String, String> = emptyMap(),  // 成员映射
    val meta: Conversation? = null,                 // 频道元信息
    val more: Boolean = false,                      // 是否还有更多
    val until: Long = 0L,
    val added: Int = 0,
)
