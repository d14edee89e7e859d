package com.ixratix.jixunying.model

/** 语音生成可选模型中的一项 */
data class SpeechChoice(
    /** 平台实例 id */
    val providerId: String,
    val providerName: String,
    val modelId: String,
    /** 备注 */
    val note: String
)
