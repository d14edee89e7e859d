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
        return host == "localhost" || host.startsWith("127.") || host == "::1" || host == "0.0.0.0"
    }

    /** 可用线路上标了能生图的模型，按线路顺序。 */
    fun candidates(providers: List<ProviderConfig>): List<ImageChoice> =
        providers.filter { usable(it) }.flatMap { p ->
            p.models.filter { it.imageGen }.map { m ->
                val price = Prices.of(Thinking.platformOf(p), m.id, baseUrl = p.baseUrl)
                val fee = when {
                    price == null -> "价格没查到"
                    price.isFree -> "免费"
                    else -> Prices.describe(price)
                }
                ImageChoice(p.id, p.name, m.id, price?.isFree == true, false, "${p.name} · $fee")
            }
        }
}
