/*
 * Maps each model id to its context window, looked up against the provider's base URL.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.ProviderConfig

internal suspend fun contextWindows(ids: List<String>, cfg: ProviderConfig): Map<String, Int> =
    ids.associateWith { LocalModelInfo.contextWindow(cfg.baseUrl, it) }
