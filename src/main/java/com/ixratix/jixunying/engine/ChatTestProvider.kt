/*
 * Checks a provider by sending one fixed user prompt to the command's model and returning the chat
 * result.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.ProviderConfig
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun chatTestProvider(engine: Engine, cfg: ProviderConfig, command: Command): ChatResult {
    // Callers must pass a TestProvider command; any other subtype makes this cast throw.
    val cmd = command as Command.TestProvider
    return engine.llm.chat(
        cfg, cmd.modelId,
        listOf(buildJsonObject {
            put("role", "user")
            put("content", "用一句话（不超过 20 个字）介绍你是谁、什么模型。")
        }),
        null, null,
    ) { _, _ -> }
}
