package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * 语音输出附件：这里只留音频分片的路径引用。
 */
@Serializable
data class SpeechAudio(
    val mime: String = "audio/wav",
    /** 音频分片路径列表 */
    val segments: List<String> = emptyList(),
    val label: String = "",
    val chars: Int = 0
)
