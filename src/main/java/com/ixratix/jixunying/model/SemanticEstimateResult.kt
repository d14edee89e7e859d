package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * 一次语义召回的费用估算，历史和文档分别给出。
 */
@Serializable
data class SemanticEstimateResult(
    val providerId: String = "",
    val providerName: String = "",
    val model: String = "",
    val label: String = "",
    val priceText: String = "",
    val currency: String = "CNY",
    val history: SemanticEstimatePart = SemanticEstimatePart(),
    val docs: SemanticEstimatePart = SemanticEstimatePart(),
    val tokenNote: String = "token 数是粗估：官方没有给换算，按智谱实测的每个汉字约 0.75 个 token 算的（只量过几句，千问没量过）。"
)
