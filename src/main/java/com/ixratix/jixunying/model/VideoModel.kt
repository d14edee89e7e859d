package com.ixratix.jixunying.model

/**
 * 视频模型档位。
 */
data class VideoModel(
    val id: String,
    val label: String,
    val resolutions: List<String>,
    val minSec: Int,
    val maxSec: Int,
    val bySize: Boolean = false,
    val sizes: Map<String, String> = emptyMap(),
    val audioSwitch: Boolean = false,
    val ratios: List<String> = listOf("16:9", "9:16", "1:1", "4:3", "3:4"),
    val watermarkDefault: Boolean = false,
    val vendor: String = "dashscope",
    val media: Set<String> = emptySet(),
)
