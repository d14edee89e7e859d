/*
 * Defines the message record together with its status and usage types. Every Message field except
 * id, conversationId, role and senderId has a default, so those four are enough to decode one.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 对话里的一条消息。 */
@Serializable
data class Message(
    val id: String,
    val conversationId: String,
    val role: Role,
    // 发言者：用户是 "user"，AI 是成员 id
    val senderId: String,
    val content: String = "",
    val createdAt: Long = 0L,
    val status: MsgStatus = MsgStatus.DONE,
    val reasoning: String = "",
    val error: String = "",
    val tools: List<ToolStep> = emptyList(),
    val sources: List<SearchSource> = emptyList(),
    val attachments: List<Attachment> = emptyList(),
    // 引用的别条消息里的附件
    val quoted: List<Attachment> = emptyList(),
    val usage: Usage? = null,
)

/**
 * Constants encode by name, so renaming one changes stored and synced data. Message.status
 * defaults to DONE.
 */
@Serializable
enum class MsgStatus { PENDING, STREAMING, DONE, ERROR, STOPPED }

/** 一次调用的用量：输入、输出、缓存命中 token 与耗时。lastPrompt 是最后一轮请求的输入 token（上下文占用）。 */
@Serializable
data class Usage(
    val prompt: Int = 0,
    val completion: Int = 0,
    val cached: Int = 0,
    val millis: Long = 0L,
    val lastPrompt: Int = 0,
)
