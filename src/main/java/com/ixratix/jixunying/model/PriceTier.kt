package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * 一档模型单价。
 *
 * @property upTo 本档的 token 上限，Int.MAX_VALUE 表示无上限
 * @property input 输入 token 单价
 * @property cached 缓存命中输入单价（可选）
 * @property output 输出 token 单价
 */
@Serializable
data class PriceTier(
    val upTo: Int = Int.MAX_VALUE,
    val input: Double,
    val cached: Double? = null,
    val output: Double
)
