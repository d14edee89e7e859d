/*
 * Bundles every app setting into one serializable value, with each group defaulting to its own
 * settings type so that a partly stored value still loads. External service base addresses sit in
 * a plain key-to-address map. service() looks a key up there and falls back to DEFAULT_SERVICES
 * when the entry is missing or blank, and to an empty string when neither map knows the key. For
 * example, a stored "bing" of "" resolves to the built-in address.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 全部设置。外面服务的地址也是设置（services），可以改成别的镜像或本机的替身。 */
@Serializable
data class Settings(
    val darkMode: Boolean = false,
    val glass: Boolean = false,
    val glassTuning: GlassTuning = GlassTuning(),
    val background: AppBackground = AppBackground(),
    // 访问外网用的代理，空串不走代理
    val proxy: String = "",
    val searchEngine: SearchEngine = SearchEngine.BING_FREE,
    val searchMode: SearchMode = SearchMode.AUTO,
    // 搜索引擎 → Key
    val searchKeys: Map<String, String> = emptyMap(),
    val code: CodeSettings = CodeSettings(),
    val costs: CostSettings = CostSettings(),
    val speech: SpeechSettings = SpeechSettings(),
    val semantic: SemanticSettings = SemanticSettings(),
    val imageGen: ImageGenSettings = ImageGenSettings(),
    val videoGen: VideoGenSettings = VideoGenSettings(),
    val memory: MemorySettings = MemorySettings(),
    val docs: DocSettings = DocSettings(),
    val weixin: WeixinSettings = WeixinSettings(),
    val relay: RelaySettings = RelaySettings(),
    val services: Map<String, String> = DEFAULT_SERVICES,
) {
    /** 一个外部服务的基地址；没填的用默认值。 */
    fun service(key: String): String = services[key]?.takeIf { it.isNotBlank() } ?: DEFAULT_SERVICES[key].orEmpty()

    /**
     * Fallback table for service(). A stored services map replaces this one as a whole, so keys
     * absent from it still resolve through here.
     */
    companion object {
        val DEFAULT_SERVICES: Map<String, String> = mapOf(
            "bing" to "https://www.bing.com",
            "duck" to "https://html.duckduckgo.com",
            "bocha" to "https://api.bochaai.com",
            "tavily" to "https://api.tavily.com",
            "brave" to "https://api.search.brave.com",
            "zhipuSearch" to "https://open.bigmodel.cn/api/paas/v4",
            "github" to "https://github.com",
            "githubApi" to "https://api.github.com",
            "gitee" to "https://gitee.com",
            "weixin" to "https://ilinkai.weixin.qq.com",
            "fx" to "https://open.er-api.com",
            "fx2" to "https://api.frankfurter.dev",
        )
    }
}
