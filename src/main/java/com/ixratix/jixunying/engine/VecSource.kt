package com.ixratix.jixunying.engine

import kotlinx.serialization.Serializable

/**
 * 向量条目的来源，区分条目来自聊天还是文档。
 *  - 聊天记录条目：convId + messageId 指着原消息；path 留空。
 *  - 文档条目：path + part（第几块）指着文档，path 非空即代表来自文档；convId/messageId 留空。
 *  - of：默认 0。
 */
@Serializable
data class VecSource(
    val convId: String = "",
    val messageId: String = "",
    val path: String = "",
    val part: Int = 0,
    val mtime: Long = 0L,
    val of: Int = 0,
) {
    /** 稳定标识：文档条目按 path#part，聊天条目按 convId+messageId#part。 */
    fun key(): String = if (path.isNotEmpty()) "d\u0000$path\u0000$part" else "c\u0000$convId\u0000$messageId\u0000$part"
}
