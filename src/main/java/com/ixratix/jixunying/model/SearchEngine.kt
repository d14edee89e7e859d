package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * 联网搜索引擎。
 *
 * - BING_FREE：必应免费版
 * - BOCHA：博查 AI 搜索
 * - TAVILY：Tavily
 * - ZHIPU：智谱搜索
 * - BRAVE：Brave Search
 */
@Serializable
enum class SearchEngine {
    /**
     * The constant name is the serialized form, so add new engines rather than renaming these.
     */
    BING_FREE,
    BOCHA,
    TAVILY,
    ZHIPU,
    BRAVE
}
