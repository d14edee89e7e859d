/*
 * Checks a platform and model pair against a fixed tested set by comparing trimmed, lowercased
 * keys.
 */
package com.ixratix.jixunying.model

/** Code 模式可用的模型清单，键为 "平台|模型 id"（小写）。 */
object CodeModels {
    val TESTED = setOf(
        "deepseek|deepseek-flash",
        "minimax|minimax-m3",
        "zhipu|glm-5.3-flash",
        "mimo|mimo-v2.6-flash",
    )
    /**
     * Example: " DeepSeek " and "DeepSeek-Flash" give "deepseek|deepseek-flash".
     */
    fun keyOf(platform: String, modelId: String) =
        "${platform.trim().lowercase()}|${modelId.trim().lowercase()}"
    fun isTested(platform: String, modelId: String) = keyOf(platform, modelId) in TESTED
}
