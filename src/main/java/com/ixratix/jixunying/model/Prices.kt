package com.ixratix.jixunying.model

import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.serialization.Serializable

/**
 * 一个模型的单价。token 按档（[PriceTier]，每百万 token）；图按张、视频按秒、语音合成按每万字符。
 */
@Serializable
data class ModelPrice(
    val tiers: List<PriceTier> = emptyList(),
    val currency: String = "CNY",
    val perImage: Double? = null,
    val perSecond: Double? = null,
    val perChar: Double? = null,
    val isFree: Boolean = false,
) {
    /** 这次输入量落在哪一档：第一档上限不小于 input 的；都小就用最后一档。 */
    fun tierFor(input: Int): PriceTier? = tiers.firstOrNull { input <= it.upTo } ?: tiers.lastOrNull()

    /** 一次调用的钱：缓存命中的部分按缓存价（没有缓存价按输入价），其余按输入价，加上输出。 */
    fun cost(input: Int, cached: Int, output: Int): Double {
        if (isFree) return 0.0
        val t = tierFor(input) ?: return 0.0
        val hit = cached.coerceIn(0, input)
        return ((input - hit) * t.input + hit * (t.cached ?: t.input) + output * t.output) / 1_000_000.0
    }
}

/** 内置价目表 + 用户改的单价。查不到就是查不到（null），不编数。 */
object Prices {
    private fun tok(input: Double, output: Double = 0.0, cached: Double? = null) =
        ModelPrice(tiers = listOf(PriceTier(input = input, cached = cached, output = output)))

    private val FREE = ModelPrice(isFree = true)

    /** 平台 → 模型（小写）→ 单价，人民币。 */
    private val table: Map<String, Map<String, ModelPrice>> = mapOf(
        "zhipu" to mapOf(
            "embedding-3" to tok(0.5),
            "glm-tts" to ModelPrice(perChar = 0.8),
        ),
        "qwen" to mapOf(
            "text-embedding-v4" to tok(0.5),
            "qwen3-tts-flash" to ModelPrice(perChar = 0.8),
            "qwen-image-3.0" to ModelPrice(perImage = 0.25),
            "wan2.7-image" to ModelPrice(perImage = 0.2),
            "wanx2.1-imageedit" to ModelPrice(perImage = 0.14),
            "wan3.0-video 480p" to ModelPrice(perSecond = 0.3),
            "wan3.0-video 720p" to ModelPrice(perSecond = 0.6),
            "wan3.0-video 1080p" to ModelPrice(perSecond = 1.0),
        ),
        "minimax" to mapOf(
            "speech-2.8-turbo" to ModelPrice(perChar = 2.0),
            "speech-2.8-hd" to ModelPrice(perChar = 3.5),
        ),
        "mimo" to mapOf(
            "mimo-v2.5-tts" to FREE,
            "mimo-v2.5-asr" to FREE,
        ),
        "deepseek" to mapOf(
            "deepseek-chat" to tok(2.0, 3.0, 0.2),
        ),
    )

    /** 用户改价时用的键。 */
    fun key(platform: String, model: String) = "$platform/${model.trim().lowercase()}"

    /** 查单价：本机模型免费；用户改过的优先；再查内置表。 */
    fun of(
        platform: String,
        model: String,
        overrides: Map<String, ModelPrice> = emptyMap(),
        baseUrl: String = "",
    ): ModelPrice? {
        if (baseUrl.isNotBlank() && ImagePick.isLocalUrl(baseUrl)) return FREE
        return overrides[key(platform, model)] ?: table[platform]?.get(model.trim().lowercase())
    }

    /** 给人看的价钱，例如「输入 0.5 元 / 输出 2 元（每百万 token）」。 */
    fun describe(p: ModelPrice): String {
        val unit = if (p.currency == "USD") "美元" else "元"
        if (p.isFree) return "免费"
        p.perImage?.let { return "${fmt(it)} $unit/张" }
        p.perSecond?.let { return "${fmt(it)} $unit/秒" }
        p.perChar?.let { return "${fmt(it)} $unit/万字" }
        val t = p.tiers.firstOrNull() ?: return "价格没查到"
        val base = if (t.output == 0.0) "${fmt(t.input)} $unit/百万 token"
            else "输入 ${fmt(t.input)} $unit / 输出 ${fmt(t.output)} $unit（每百万 token）"
        return if (p.tiers.size > 1) "$base，按输入长度分档" else base
    }

    /** 最多四位小数，去掉末尾的 0。 */
    fun fmt(v: Double): String =
        BigDecimal(v).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
            .let { if (it == "-0") "0" else it }
}
