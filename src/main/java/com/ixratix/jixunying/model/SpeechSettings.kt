package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 语音功能设置。 */
@Serializable
data class SpeechSettings(
    val ttsProviderId: String = "",
    val ttsModel: String = "",
    val ttsVoice: String = "",
    val ttsSpeed: Double = 1.0,
    val autoRead: Boolean = false,
    val asrProviderId: String = "",
    val asrModel: String = "",
)
