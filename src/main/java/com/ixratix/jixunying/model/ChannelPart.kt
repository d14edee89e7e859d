package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

// 频道消息分段
@Serializable
data class ChannelPart(
    val id: String,                    // 标识
    val text: String = "",             // 文字内容
    val attachmentId: String = "",     // 附件ID
)
