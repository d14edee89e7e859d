/*
 * Runs a HostChat request through the LLM client, using the command's model and the request's own
 * settings.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.ProviderConfig

internal suspend fun chatWithParts(
    engine: Engine,
    cfg: ProviderConfig,
    command: Command,
    req: HostChatCodec.Request,
    parts: HostChatParts?,
): ChatResult {
    val cmd = command as Command.HostChat
    // Streamed parts are dropped when parts or its onPart is null.
    return engine.llm.chat(
        cfg, cmd.model, req.messages, req.temperature, req.tools, req.extra,
        thinking = req.thinking,
    ) { kind, text -> parts?.onPart?.invoke(kind, text) }
}
