/*
 * Runs a two-round chat to verify a topic. The first request offers the tools. If the model asks
 * for tool calls, the assistant turn and one tool message per call are appended to the shared
 * messages list, and a second request is then made without tools. Results come back through the
 * Ref holders finalResult and collectedSources, which the caller reads after this returns.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.SearchSource
import com.ixratix.jixunying.model.appJson
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * AI 验证话题：先带 web_search 工具请求一次；若模型发起工具调用，
 * 则执行检索并把结果作为 tool 消息回填，再不带工具请求一次最终回答。
 */
suspend fun aiVerifyTopicLoop(
    engine: Engine,
    finalResult: Ref.ObjectRef<ChatResult>,
    config: ProviderConfig,
    modelId: String,
    messages: MutableList<JsonObject>,
    tools: JsonArray,
    collectedSources: Ref.ObjectRef<List<SearchSource>>,
) {
    // The lambdas passed here do nothing, and the result is stored at once so that a turn with no
    // tool calls still leaves an answer in finalResult.
    val inner = engine.llm.chat(config, modelId, messages, null, tools, null, {}, null, { _, _ -> })
    finalResult.element = inner
    if (inner.toolCalls.isEmpty()) return
    messages += buildJsonObject {
        put("role", "assistant")
        put("content", inner.content)
        // 非官方厂商预设时回传 reasoning_content
        if (inner.reasoning.isNotEmpty() && config.presetId !in setOf("openai", "anthropic", "gemini", "openrouter")) {
            put("reasoning_content", inner.reasoning)
        }
        putJsonArray("tool_calls") {
            inner.toolCalls.forEach { tc ->
                add(buildJsonObject {
                    put("id", tc.id)
                    put("type", tc.type)
                    putJsonObject("function") {
                        put("name", tc.name)
                        // Blank arguments are echoed back as an empty JSON object, so the
                        // assistant turn always carries parseable arguments.
                        put("arguments", tc.arguments.ifBlank { "{}" })
                    }
                })
            }
        }
    }
    for (tc in inner.toolCalls) {
        val resultText = if (tc.name == "web_search") {
            // Unparseable or non-object arguments become null. A missing query or a JSON null
            // query then falls back to the error text, which is sent as the tool result.
            val args = runCatching { appJson.parseToJsonElement(tc.arguments).jsonObject }.getOrNull()
            val query = args?.get("query")?.jsonPrimitive?.contentOrNull ?: "搜索参数错误"
            if (query == "搜索参数错误") query else {
                val list = runCatching { engine.search.search(query, engine.searchSettings()) }.getOrNull()
                if (list.isNullOrEmpty()) "搜索失败" else {
                    // Numbering continues from earlier sources. With 3 sources already collected
                    // and 2 new results, the entries are labelled [4] and [5], which matches their
                    // positions in collectedSources.
                    val startIdx = collectedSources.element.size
                    collectedSources.element = collectedSources.element + list
                    list.mapIndexed { i, s -> "[${startIdx + i + 1}] ${s.title}\n${s.url}\n${s.snippet}" }.joinToString("\n\n")
                }
            }
        } else "未知工具"
        // Every call gets a tool message keyed by its id, unknown tools included, so each
        // tool_call in the assistant turn has a reply.
        messages += buildJsonObject {
            put("role", "tool"); put("tool_call_id", tc.id); put("content", resultText)
        }
    }
    // With null tools the model must answer from the appended results, and this reply replaces the
    // first one.
    finalResult.element = engine.llm.chat(config, modelId, messages, null, null, null, {}, null, { _, _ -> })
}
