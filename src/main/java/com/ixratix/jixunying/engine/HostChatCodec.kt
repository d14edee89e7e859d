/*
 * Encodes and decodes, as JSON text, the request and result of a model call relayed through the
 * hub. request and result build objects that omit absent optional fields. parseRequest and
 * parseResult read them back leniently: missing or wrong-typed fields become null, empty or zero
 * defaults instead of errors. isLoopback separately checks whether a base URL points at the local
 * machine.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Usage
import com.ixratix.jixunying.model.appJson
import java.net.URI
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * 模型调用经中枢转发时的线上格式：一次调用的「请求」与「结果」各自编成 JSON，
 * 两端共用同一份编解码。
 */
object HostChatCodec {
    fun isLoopback(baseUrl: String): Boolean {
        val host = runCatching {
            URI(baseUrl.trim()).host
        }.getOrNull()?.lowercase()?.trim('[', ']') ?: return false
        return host == "127.0.0.1" || host == "localhost" || host == "::1" ||
            Regex("""127(\.\d{1,3}){3}""").matches(host)
    }

    /** 一次模型调用的请求（messages 为 JSON 对象列表）。 */
    class Request(
        val messages: List<JsonObject>,
        val temperature: Double?,
        val tools: JsonArray?,
        val extra: JsonObject?,
        val thinking: JsonObject?,
        /** 是否不限时。 */
        val noTimeLimit: Boolean = false,
    )

    fun request(
        messages: List<JsonObject>,
        temperature: Double?,
        tools: JsonArray?,
        extra: JsonObject?,
        thinking: JsonObject?,
        noTimeLimit: Boolean = false,
    ): String = buildJsonObject {
        put("messages", JsonArray(messages))
        /**
         * Null options are left out and noTimeLimit is written only when true, so the reader sees
         * a missing key and takes its default.
         */
        if (temperature != null) put("temperature", temperature)
        if (tools != null) put("tools", tools)
        if (extra != null) put("extra", extra)
        if (thinking != null) put("thinking", thinking)
        if (noTimeLimit) put("noTimeLimit", true)
    }.toString()

    fun parseRequest(s: String): Request {
        val o = appJson.parseToJsonElement(s).jsonObject
        // A missing messages key gives an empty list, but an element that is not an object makes
        // jsonObject throw.
        val messages = o["messages"]?.jsonArray?.map { it.jsonObject } ?: emptyList()
        // noTimeLimit is true for both the boolean true and the string "true". temperature accepts
        // any primitive whose content parses as a double.
        return Request(
            messages = messages,
            temperature = (o["temperature"] as? JsonPrimitive)?.doubleOrNull,
            tools = o["tools"] as? JsonArray,
            extra = o["extra"] as? JsonObject,
            thinking = o["thinking"] as? JsonObject,
            noTimeLimit = (o["noTimeLimit"] as? JsonPrimitive)?.contentOrNull == "true",
        )
    }

    /** 把 [ChatResult] 编成 JSON。 */
    fun result(r: ChatResult): String = buildJsonObject {
        put("content", r.content)
        put("reasoning", r.reasoning)
        put("toolCalls", kotlinx.serialization.json.buildJsonArray {
            r.toolCalls.forEach { tc ->
                add(buildJsonObject {
                    put("id", tc.id); put("name", tc.name)
                    put("arguments", tc.arguments); put("type", tc.type)
                })
            }
        })
        put("usage", buildJsonObject {
            put("prompt", r.usage.prompt)
            put("completion", r.usage.completion)
            put("cached", r.usage.cached)
            put("millis", r.usage.millis)
        })
        // finishReason is omitted when null, which parseResult reads back as null.
        r.finishReason?.let { put("finishReason", it) }
    }.toString()

    /**
     * Missing strings become empty, and a tool call without a type gets "function". Usage counts
     * that are absent or non-numeric default to 0, but a non-object toolCalls entry throws.
     */
    fun parseResult(s: String): ChatResult {
        val o = appJson.parseToJsonElement(s).jsonObject
        val u = o["usage"] as? JsonObject
        return ChatResult(
            content = (o["content"] as? JsonPrimitive)?.contentOrNull ?: "",
            reasoning = (o["reasoning"] as? JsonPrimitive)?.contentOrNull ?: "",
            toolCalls = (o["toolCalls"] as? JsonArray)?.map { it.jsonObject }?.map { tc ->
                ToolCall(
                    id = (tc["id"] as? JsonPrimitive)?.contentOrNull ?: "",
                    name = (tc["name"] as? JsonPrimitive)?.contentOrNull ?: "",
                    arguments = (tc["arguments"] as? JsonPrimitive)?.contentOrNull ?: "",
                    type = (tc["type"] as? JsonPrimitive)?.contentOrNull ?: "function",
                )
            } ?: emptyList(),
            usage = Usage(
                prompt = u?.get("prompt")?.jsonPrimitive?.intOrNull ?: 0,
                completion = u?.get("completion")?.jsonPrimitive?.intOrNull ?: 0,
                cached = u?.get("cached")?.jsonPrimitive?.intOrNull ?: 0,
                millis = u?.get("millis")?.jsonPrimitive?.longOrNull ?: 0L,
            ),
            finishReason = (o["finishReason"] as? JsonPrimitive)?.contentOrNull,
        )
    }
}
