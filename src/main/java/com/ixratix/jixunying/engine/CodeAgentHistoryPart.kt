package com.ixratix.jixunying.engine

/** 历史消息的一段(文本 + images)。 */
data class CodeAgentHistoryPart(val role: String, val text: String,
                                val images: List<String>)
