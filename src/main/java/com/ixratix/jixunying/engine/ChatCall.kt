/*
 * Runs one streaming model call (chatOnce) inside chatPatiently, giving that wrapper the
 * conversation id, the message id, the provider and the model id. The same convMsg supplies the id
 * for the wrapper and is the message that chatOnce streams into.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.ModelInfo
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.SearchSource
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** 经 chatPatiently 包着调一次模型 */
internal suspend fun Engine.chatCall(
    convId: String, convMsg: Message,
    provider: ProviderConfig, model: ModelInfo,
    working: List<JsonObject>, member: Member,
    declaredTools: JsonArray, extra: JsonObject,
    onSources: (List<SearchSource>) -> Unit, thinking: JsonObject,
): ChatResult = chatPatiently(convId, convMsg.id, provider, model.id) {
    chatOnce(provider, model, working, member, declaredTools, extra, onSources, thinking, convId, convMsg)
}
