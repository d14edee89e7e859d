/*
 * Asks LocalModelInfo for the model's context window at the config's base URL.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.ProviderConfig

suspend fun probeWindow(config: ProviderConfig, modelId: String): Int {
    return LocalModelInfo.contextWindow(config.baseUrl, modelId)
}
