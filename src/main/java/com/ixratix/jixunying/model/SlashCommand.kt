package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * 斜杠命令。
 */
@Serializable
data class SlashCommand(
    /** 触发词 */
    val name: String,
    /** 简介 */
    val description: String = "",
    /** prompt 内容 */
    val text: String = ""
)
