/*
 * Works out which providers can serve image generation and which image models they offer.
 * candidates keeps only usable providers, in their given order. For each one it collects flagged
 * or name-matched models, appends built-in platform models not already listed, and labels each
 * with a price from Prices.
 */
package com.ixratix.jixunying.model

import java.net.URI

/** 生图：哪些线路能用、有哪些生图模型。 */
object ImagePick {

    /** 能用的线路：开着，并且有 Key、是本机地址、ChatGPT 登录或经电脑调用。 */
    fun usable(p: ProviderConfig): Boolean =
        p.enabled && (p.apiKey.isNotBlank() || isLocalUrl(p.baseUrl) || Presets.isChatGpt(p) || p.viaHost)

    /** 地址是否指向本机。 */
    fun isLocalUrl(url: String): Boolean {
        val host = runCatching { URI(url.trim()).host }.getOrNull()?.lowercase()?.trim('[', ']') ?: return false
        // Any 127.x address counts, and so does 0.0.0.0.
        return host == "localhost" || host.startsWith("127.") || host == "::1" || host == "0.0.0.0"
    }

    /** 各平台自带的生图模型（见 NO_IMAGE_MODEL）：平台的模型列表里没有也照样给。 */
    private val platformModels = mapOf(
        "qwen" to listOf("qwen-image-3.0", "wan2.7-image"),
        "minimax" to listOf("image-01"),
        "zhipu" to listOf("cogview-3-flash"),
    )

    /** 看名字就知道能生图的模型（火山方舟的豆包 Seedream 等）。 */
    private fun drawsByName(id: String): Boolean = id.lowercase().substringAfterLast('/').let { m ->
        listOf("qwen-image", "wan2.7-image", "doubao-seedream", "image-01", "cogview").any { m.startsWith(it) }
    }

    /** 可用线路上能生图的模型（标了的、看名字能画的，再加平台自带的），按线路顺序。 */
    fun candidates(providers: List<ProviderConfig>): List<ImageChoice> =
        providers.filter { usable(it) }.flatMap { p ->
            val listed = p.models.filter { it.imageGen || drawsByName(it.id) }.map { it.id }
            (listed + platformModels[Thinking.platformOf(p)].orEmpty().filter { m -> listed.none { it.equals(m, true) } }).map { id ->
                val price = Prices.of(Thinking.platformOf(p), id, baseUrl = p.baseUrl)
                // A missing price and a free price get fixed labels, and anything else uses
                // Prices.describe.
                val fee = when {
                    price == null -> "价格没查到"
                    price.isFree -> "免费"
                    else -> Prices.describe(price)
                }
                // The fourth argument is true only when a price is known and free. The fifth marks
                // models added from platformModels rather than found in the provider's own list.
                ImageChoice(p.id, p.name, id, price?.isFree == true, id !in listed, "${p.name} · $fee")
            }
        }
}
