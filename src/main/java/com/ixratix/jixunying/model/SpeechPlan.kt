package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * 分段结果:选中的 provider / 模型、展示标签与各段原文。
 */
@Serializable
data class SpeechPlan(
    val providerId: String = "",
    val modelId: String = "",
    val label: String = "",
    val chunks: List<String> = emptyList(),
)
