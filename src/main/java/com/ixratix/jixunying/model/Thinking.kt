/*
 * Stores a member's thinking switch as one of three states and maps a provider config to a
 * platform tag, since each platform turns thinking on differently.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 成员的思考开关；各平台开思考的写法不同，所以这里也认平台。 */
@Serializable
enum class Thinking {
    AUTO, ON, OFF;

    companion object {
        /** 按地址和预设认出平台：zhipu / qwen / minimax / mimo / deepseek / kimi / openai …；认不出用预设 id。 */
        fun platformOf(p: ProviderConfig): String {
            val u = p.baseUrl.lowercase()
            // First match wins, so URL checks outrank a "custom" preset: presetId "custom" with a
            // deepseek.com URL yields "deepseek". The fallback may return an empty presetId.
            return when {
                p.presetId.startsWith("zhipu") || "bigmodel.cn" in u -> "zhipu"
                p.presetId == "qianwen" || p.presetId.startsWith("dashscope") || "dashscope" in u ||
                    "qianwenaiapi" in u || "maas.aliyuncs" in u -> "qwen"
                p.presetId == "minimax" || "minimax" in u -> "minimax"
                p.presetId == "mimo" || "xiaomimimo" in u -> "mimo"
                p.presetId == "deepseek" || "deepseek.com" in u -> "deepseek"
                p.presetId == "kimi" || "moonshot" in u -> "kimi"
                p.presetId == "custom" -> "custom"
                p.kind == "chatgpt" -> "chatgpt"
                else -> p.presetId
            }
        }
    }
}
