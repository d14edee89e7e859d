package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** AI 成员：用哪家服务的哪个模型、怎么思考。 */
@Serializable
data class Member(
    val id: String,
    val name: String,
    val providerId: String = "",
    val modelId: String = "",
    // 人设
    val prompt: String = "",
    val thinking: Thinking = Thinking.AUTO,
    val temperature: Double? = null,
    // 本地小模型瘦身：null 按接线判断
    val slim: Boolean? = null,
    val updatedAt: Long = 0L,
)
