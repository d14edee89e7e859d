package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * 立场的单个选项：key + 显示文案。
 */
@Serializable
data class StanceOption(
    val key: String,
    val text: String,
)
