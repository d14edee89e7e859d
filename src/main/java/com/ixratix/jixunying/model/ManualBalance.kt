package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * 手动录入的余额。
 *
 * @param amount   余额
 * @param currency 货币, 例如 CNY
 * @param at       时间戳
 * @param packTokens 套餐 token 数量 (默认 0)
 */
@Serializable
data class ManualBalance(
    val amount: Double,
    val currency: String = "CNY",
    val at: Long,
    val packTokens: Long = 0L
)
