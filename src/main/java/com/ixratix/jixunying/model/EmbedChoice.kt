package com.ixratix.jixunying.model

/**
 * 一个可用的向量客户端：哪家、哪个模型、怎么记。
 */
data class EmbedChoice(
    val providerId: String,
    val providerName: String,
    val modelId: String,
    val platform: String,
    val note: String,
)
