/*
 * Does the same lookup as probeWindow: the context window from LocalModelInfo at the config's base
 * URL.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.ProviderConfig

suspend fun probeWindowFallback(config: ProviderConfig, modelId: String): Int {
    return LocalModelInfo.contextWindow(config.baseUrl, modelId)
}
