package com.ixratix.jixunying.engine

/** 一个待执行的工具调用。 */
class ToolCall(
    val id: String,
    val name: String,
    val arguments: String,
    val type: String = "function",
)
