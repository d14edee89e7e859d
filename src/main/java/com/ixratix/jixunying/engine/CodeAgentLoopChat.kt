/*
 * Runs one tool-enabled model call for the code agent under a "code" usage tag for this
 * conversation, streaming its output into a single message.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.CodeSpec
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.ProviderConfig
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * 以 code 用途标签调用主模型(带工具)，流式增量经 [Host.appendDelta] 写入当前消息。
 */
internal suspend fun loopChat(
    convId: String, agent: CodeAgent, p: ProviderConfig, spec: CodeSpec,
    working: List<JsonObject>, loopTools: JsonArray, msg: Message,
) = withContext(UsageTag("code", convId = convId)) {
    // Only the working history and loop tools are supplied; each streamed content and thinking
    // pair is appended to the message identified by convId and msg.id.
    agent.host.llmClient.chat(p, spec.modelId, working, null,
        loopTools, null, { }, null) { content, thinking -> agent.host.appendDelta(convId, msg.id, content, thinking) }
}
