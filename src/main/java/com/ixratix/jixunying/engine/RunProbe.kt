/*
 * Sends one chat request with messages built by ContextProbe, run under a UsageTag of "test", and
 * returns its ChatResult.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.ProviderConfig
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray

/** 发送 probe 请求 */
suspend fun runProbe(engine: Engine, config: ProviderConfig, modelId: String, sys: String, fillerChars: Int,
    ws: String?, tools: JsonArray): ChatResult =
    withContext(UsageTag("test")) {
        // ws must not be null here, since !! throws on null; both lambda arguments do nothing.
        engine.llm.chat(config, modelId, ContextProbe.messages(sys, fillerChars, ws!!),
            null, tools, null, {}, null, { _, _ -> })
    }
