package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * 模型元信息——能力标签 + 上下文长度。
 */
@Serializable
data class ModelInfo(
    val id: String,
    val vision: Boolean = false,
    val tools: Boolean = true,
    val imageGen: Boolean = false,
    val contextWindow: Int = 0,
    val contextOk: Int = 0,
)
