/*
 * ModelPrice turns token counts into money by choosing a tier from the input size. Prices looks up
 * user-set prices under a platform/model key, treats loopback endpoints as free, and formats
 * prices for display.
 */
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
        // A free price costs nothing even when it has tiers.
        if (isFree) return 0.0
        // A price with no tiers that is not free also yields 0.0, the same result as a free call.
        val t = tierFor(input) ?: return 0.0
        // Clamping keeps an oversized cached count from making the uncached part negative.
        val hit = cached.coerceIn(0, input)
        // For example, with input 2, cached 0.5 and output 8 per million, 1000 input tokens of
        // which 400 are cached plus 200 output tokens cost (600·2 + 400·0.5 + 200·8)/1e6 = 0.003.
        return ((input - hit) * t.input + hit * (t.cached ?: t.input) + output * t.output) / 1_000_000.0
    }
}

/** 用户改的单价。查不到就是查不到（null），不编数。 */
object Prices {
    private val FREE = ModelPrice(isFree = true)

    /** 用户改价时用的键。 */
    fun key(platform: String, model: String) = "$platform/${model.trim().lowercase()}"

    /** 查单价：本机模型免费；其余按用户填的单价。 */
    fun of(
        platform: String,
        model: String,
        overrides: Map<String, ModelPrice> = emptyMap(),
        baseUrl: String = "",
    ): ModelPrice? {
        // A loopback baseUrl overrides any price the user has set.
        if (baseUrl.isNotBlank() && ImagePick.isLocalUrl(baseUrl)) return FREE
        // Platform "kimi" and model " Moonshot-V1 " give the key "kimi/moonshot-v1"; the platform
        // part is not lowercased.
        return overrides[key(platform, model)]
    }

    /** 给人看的价钱，例如「输入 0.5 元 / 输出 2 元（每百万 token）」。 */
    fun describe(p: ModelPrice): String {
        // Any currency other than USD is labelled 元.
        val unit = if (p.currency == "USD") "美元" else "元"
        if (p.isFree) return "免费"
        // Per-unit prices are checked before tiers, in the order image, second, character. The
        // first non-null one becomes the whole description.
        p.perImage?.let { return "${fmt(it)} $unit/张" }
        p.perSecond?.let { return "${fmt(it)} $unit/秒" }
        p.perChar?.let { return "${fmt(it)} $unit/万字" }
        val t = p.tiers.firstOrNull() ?: return "价格没查到"
        // An output price of zero is shown as a single input-only rate.
        val base = if (t.output == 0.0) "${fmt(t.input)} $unit/百万 token"
            else "输入 ${fmt(t.input)} $unit / 输出 ${fmt(t.output)} $unit（每百万 token）"
        // Only the first tier's numbers are shown; further tiers add a note.
        return if (p.tiers.size > 1) "$base，按输入长度分档" else base
    }

    /** 最多四位小数，去掉末尾的 0。 */
    fun fmt(v: Double): String =
        BigDecimal(v).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
            .let { if (it == "-0") "0" else it }
}
