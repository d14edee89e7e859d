/*
 * Describes one chat session as an immutable serializable record whose group and code flags are
 * computed from its member list and code task instead of being stored.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * Every property except id has a default, so encoded data that lacks a field still decodes and
 * takes that default.
 */
@Serializable
data class Conversation(
    val id: String,
    val title: String = "新对话",
    val memberIds: List<String> = emptyList(),
    val replyMode: ReplyMode = ReplyMode.INDEPENDENT,
    val webSearch: Boolean = true,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val pinned: Boolean = false,
    // 已总结到的位置，用于增量总结
    val summarized: Int = 0,
    // 该会话绑定的消息通道，"" 表示未绑定
    val channel: String = "",
    val stanceTopics: Int = 0,
    val stanceAt: Long = 0L,
    // 归档会话
    val archived: Boolean = false,
    val council: Boolean = false,
    // 此会话的代码任务；非 null 即代码会话
    val code: CodeSpec? = null,
    // 本会话授权访问的文件根路径
    val grantedPaths: List<String> = emptyList(),
    val fileOpen: Boolean = false,
    val fileAuto: Boolean = false,
    // 会话内登记的后台进程
    val background: List<BackgroundProc> = emptyList(),
    // 会话记忆的话题；memoryTopicByUser=true 表示由用户手动指定
    val memoryTopic: String = "",
    val memoryTopicByUser: Boolean = false,
    // 会话记忆模式；"" 表示未单独设置
    val memoryMode: String = "",
    // 最近一次编辑消息的时间
    val editedAt: Long = 0L,
) {
    /**
     * Needs at least two members: an empty list or a single member is not a group, while three
     * members are.
     */
    val isGroup: Boolean get() = memberIds.size > 1
    // 带有 CodeSpec 的会话即代码会话
    val isCode: Boolean get() = code != null
}
