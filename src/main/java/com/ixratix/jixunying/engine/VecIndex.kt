package com.ixratix.jixunying.engine

import kotlinx.serialization.Serializable

/**
 * 向量索引封套。
 *
 * @param platform 平台段
 * @param model 模型段
 * @param dim 向量维度
 * @param builtAt 建索引时间戳
 * @param entries 条目列表
 * @param bin 向量数据（字符串形式）；默认空串
 */
@Serializable
data class VecIndex(
    val platform: String = "",
    val model: String = "",
    val dim: Int = 0,
    val builtAt: Long = 0L,
    val entries: List<VecEntry> = emptyList(),
    val bin: String = "",
)
