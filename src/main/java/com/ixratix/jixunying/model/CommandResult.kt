package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 一条指令的结果：成败、给人看的话，和 data 里的正文（多为 JSON 文本，由调用方自己解）。 */
@Serializable
data class CommandResult(
    val ok: Boolean,
    val message: String = "",
    val data: String = "",
)
