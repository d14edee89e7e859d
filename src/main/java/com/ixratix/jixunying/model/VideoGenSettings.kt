package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * 视频生成配置。
 */
@Serializable
data class VideoGenSettings(
    val enabled: Boolean = true,
    val providerId: String = "",
    val modelId: String = "wan3.0-video",
    val resolution: String = "480P",
    val duration: Int = 5,
    val ratio: String = "16:9",
    val audio: Boolean = true,
    val promptGuide: String = ""
)
