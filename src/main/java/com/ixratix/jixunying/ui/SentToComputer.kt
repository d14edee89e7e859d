package com.ixratix.jixunying.ui

/** “发给电脑”的结果：到了哪个文件夹、多少条消息、多少个文件、跳过了哪些，以及可能的 [error]。 */
class SentToComputer(
    val folder: String,
    val messages: Int,
    val files: Int,
    val skipped: List<String>,
    val error: String? = null,
)
