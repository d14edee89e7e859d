/*
 * Maps a provider's platform to its default embedding model and derives per-provider limits from
 * it. A provider is supported when its platform has a default or it is the custom preset, and the
 * custom preset gets a batch of 10 and no dimensions parameter.
 */
package com.ixratix.jixunying.model

/**
 * 向量模型名录：默认型号、分数下限、每批上限。
 */
object EmbedModels {
    const val ZHIPU = "embedding-3"
    const val QWEN = "text-embedding-v4"

    /** 维度。 */
    const val DIM = 1024

    const val TOKENS_PER_CHAR = 0.75
    const val TOKEN_NOTE = "token 数是粗估：官方没有给换算，按智谱实测的每个汉字约 0.75 个 token 算的（只量过几句，千问没量过）。"

    /** 只有 embedding-3 有分数下限，其余为 0。 */
    fun minScore(model: String): Double = if (model == ZHIPU) 0.36 else 0.0

    /** platform → 默认型号。没列进来的没有默认型号。 */
    private val defaults = mapOf(
        "zhipu" to ZHIPU,
        "qwen" to QWEN,
    )

    fun default(platform: String): String? = defaults[platform]
    fun defaultOf(p: ProviderConfig): String? = default(Thinking.platformOf(p))
    fun supports(p: ProviderConfig): Boolean = defaultOf(p) != null || p.presetId == "custom"

    /**
     * 每批上限：智谱 64，其余（含自定义）10。
     */
    fun batchOf(p: ProviderConfig) =
        when {
            // Custom is checked first, so a custom preset gets 10 regardless of what platformOf
            // returns for it.
            p.presetId == "custom" -> 10
            Thinking.platformOf(p) == "zhipu" -> 64
            else -> 10
        }

    /** 自定义渠道不发 dimensions。 */
    fun sendsDimensions(p: ProviderConfig) = p.presetId != "custom"
}
