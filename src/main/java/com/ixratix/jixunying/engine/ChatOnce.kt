/*
 * Sends one streaming chat request through llm.chat, using the member's temperature, the declared
 * tools, the extra fields and the thinking settings. Each text delta and reasoning delta goes to
 * appendDelta, so the shell message grows as the reply arrives.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.ModelInfo
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.SearchSource
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** 流式调一次；sources 边流边推给 onSources，增量实时追加到消息 */
internal suspend fun Engine.chatOnce(
    provider: ProviderConfig,
    model: ModelInfo,
    working: List<JsonObject>,
    member: Member,
    declaredTools: JsonArray,
    extra: JsonObject,
    onSources: (List<SearchSource>) -> Unit,
    thinking: JsonObject,
    convId: String,
    shellMsg: Message,
): ChatResult {
    // The result is whatever llm.chat returns, and onSources is passed straight through to it.
    return llm.chat(
        provider, model.id, working,
        member.temperature,
        declaredTools, extra, onSources, thinking = thinking,
    ) { delta, reasoning ->
        appendDelta(convId, shellMsg.id, delta, reasoning)
    }
}
