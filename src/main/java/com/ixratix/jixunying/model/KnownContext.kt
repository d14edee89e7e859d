/*
 * Resolves a model's context window size: windowOf prefers a positive contextWindow on ModelInfo
 * and otherwise falls back to of, which tries the exact table, then Kimi prefixes, and returns 0
 * when nothing matches.
 */
package com.ixratix.jixunying.model

/**
 * 已知模型的上下文窗口硬编码兜底表，按模型 ID 查。
 */
object KnownContext {
    private const val M = 1_000_000

    /** 精确 ID → 窗口。 */
    private val exact: Map<String, Int> = mapOf(
        "deepseek-flash" to M,
        "deepseek-v4-pro" to M,
        "glm-5.3" to M,
        "glm-5.3-flash" to M,
        "glm-5.3-flashx" to M,
        "glm-5.2" to M,
        "glm-5.1" to 200_000,
        "glm-5" to 200_000,
        "glm-4.6v" to 128_000,
        "minimax-m3.1-flash" to M,
        "minimax-m3" to M,
        "qwen3.8-omni-flash" to M,
        "mimo-v2.6-flash" to M,
        "mimo-v2.6-pro" to M,
        "mimo-v2.6-pro-ultraspeed" to M,
    )

    /** 按模型 ID 查窗口。先精确匹配，再按前缀匹配，全未命中返回 0。 */
    fun of(modelId: String): Int {
        // IDs are normalized first: "Vendor/GLM-5 " becomes "glm-5", giving 200_000.
        val id = modelId.substringAfterLast('/').trim().lowercase()
        return exact[id]
            ?: when {
                id.startsWith("kimi-k3") -> 1_048_576
                id.startsWith("kimi-k2") -> 262_144
                else -> 0
            }
    }

    /** 优先取大于 0 的 contextWindow；拿不到时按 ID 兜底；都没有返回 0。 */
    fun windowOf(mi: ModelInfo?): Int {
        // A zero or negative contextWindow counts as missing.
        val cw = mi?.contextWindow?.takeIf { it > 0 }
        if (cw != null) return cw
        return mi?.id?.let { of(it) } ?: 0
    }
}
