package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Usage

/** 一次模型调用的结果：正文、思考、工具调用、用量和结束原因。 */
class ChatResult(
    val content: String,
    val reasoning: String,
    val toolCalls: List<ToolCall>,
    val usage: Usage,
    val finishReason: String? = null,
)
