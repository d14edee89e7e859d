/*
 * Queries Bing and Duck concurrently for the same query, each capped at 12 seconds, then hands
 * both lists to Relevance.pick with limit n.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.SearchSource
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

// 免费双引擎：Bing + Duck 并行，各自 12 秒超时，结果交由 Relevance 挑选。
suspend fun WebSearch.free(q: String, n: Int, px: String): List<SearchSource> =
    coroutineScope {
        val bing = async {
            withTimeoutOrNull(12_000) {
                // A timeout or a thrown error here both yield an empty list.
                runCatching { bing(q, n, px) }.getOrNull()
            } ?: emptyList()
        }
        val duck = async {
            withTimeoutOrNull(12_000) {
                duck(q, n, proxy())
            } ?: emptyList()
        }
        Relevance.pick(q, listOf(duck.await(), bing.await()), n)
    }
