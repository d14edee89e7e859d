package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 一个模型服务（一家平台的一把 Key + 地址）。 */
@Serializable
data class ProviderConfig(
    val id: String,
    val name: String,
    val baseUrl: String,
    val apiKey: String = "",
    // 预设 id，见 Presets；"custom" 是自己填的 OpenAI 兼容地址
    val presetId: String = "",
    // 接口种类："openai"（OpenAI 兼容）或 "chatgpt"（ChatGPT 账号登录）
    val kind: String = "openai",
    val models: List<ModelInfo> = emptyList(),
    val enabled: Boolean = true,
    // 电脑本机模型在手机上的副本，要通过电脑调用
    val viaHost: Boolean = false,
    val updatedAt: Long = 0L,
)
