/*
 * Turns chat-style message lists into a streaming "responses" request and reads the server-sent
 * event stream back into a ChatResult. chat builds each attempt's body with body, hands it to
 * stream, and on an ApiException retries once with a refreshed token after a 401, or after adding
 * a rejected parameter to the dropped set that body consults. stream forwards text and reasoning
 * deltas through onDelta, collects function calls, and stores each call's namespace in a shared
 * map that body reads back when that call_id is replayed. lastRawCalls is cleared at the start of
 * each chat and grows by one entry per received call.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Usage
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.readUTF8Line
import kotlin.coroutines.coroutineContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Codex / ChatGPT "responses" 协议（流式 SSE）。
 *
 * 工具不以裸 `[{type:"function", ...}]` 传，而是包进单个命名空间：
 * ```
 * "tools": [{ "type": "namespace", "name": "<ns>", "description": "...",
 *            "tools": [ {type:"function", ...}, ... ] }]
 * ```
 */
class ResponsesApi(
    private val proxyOf: () -> String,
    private val baseUrl: String,
) {
    companion object {
        /** 工具命名空间名。 */
        const val NAMESPACE = "jxy"

        // ---- 工具 ----
        private fun message(role: String, parts: List<JsonObject>) = buildJsonObject {
            put("type", "message"); put("role", role); put("content", JsonArray(parts))
        }
        private fun part(type: String, text: String) = buildJsonObject { put("type", type); put("text", text) }
        /**
         * A string becomes one input_text part. In an array, text entries map to input_text and
         * image_url entries map to input_image. Other entries and non-objects are dropped, and
         * null or an object yields an empty list.
         */
        private fun userParts(c: JsonElement?): List<JsonObject> = when (c) {
            is JsonPrimitive -> listOf(part("input_text", c.content))
            is JsonArray -> c.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                when (str(o, "type")) {
                    "text" -> part("input_text", str(o, "text") ?: "")
                    "image_url" -> {
                        // image_url may be an object carrying a url field or given directly. Both
                        // {"image_url":{"url":"u"}} and {"image_url":"u"} end up as "u".
                        val url = (o["image_url"] as? JsonObject)?.let { str(it, "url") } ?: str(o, "image_url")
                        url?.let { buildJsonObject { put("type", "input_image"); put("image_url", it) } }
                    }
                    else -> null
                }
            }
            else -> emptyList()
        }
        /**
         * Array parts contribute their text fields joined by newlines:
         * [{text:"a"},{image},{text:"b"}] gives "a\nb". Null or an object gives "".
         */
        private fun textOf(c: JsonElement?): String = when (c) {
            is JsonPrimitive -> c.content
            is JsonArray -> c.mapNotNull { (it as? JsonObject)?.let { o -> str(o, "text") } }.joinToString("\n")
            else -> ""
        }
        /**
         * Non-object input returns null so the caller keeps its previous usage. Missing counts
         * default to 0.
         */
        private fun parseUsage(el: JsonElement?): Usage? {
            val u = el as? JsonObject ?: return null
            val cache = (u["input_tokens_details"] as? JsonObject)?.get("cached_tokens")?.jsonPrimitive?.intOrNull ?: 0
            return Usage(u["input_tokens"]?.jsonPrimitive?.intOrNull ?: 0,
                u["output_tokens"]?.jsonPrimitive?.intOrNull ?: 0, cache)
        }
        /**
         * Gives streamed error codes an HTTP-like status, so chat's 401 refresh and
         * unsupportedParam's 400 check treat them like HTTP errors. Unknown or empty codes become
         * 500.
         */
        private fun statusOf(code: String) = when (code) {
            "subscription_sharing_invalid_user" -> 401
            "subscription_sharing_user_not_eligible" -> 403
            "subscription_sharing_user_unavailable", "subscription_sharing_usage_unavailable" -> 503
            "subscription_sharing_usage_limit_exceeded" -> 429
            "subscription_sharing_route_not_supported" -> 403
            "subscription_sharing_unsupported_capability" -> 400
            else -> 500
        }

        /** 把上游错误翻译成中文提示（null 表示没认出）。 */
        fun friendly(body: String): String? = when {
            "usage_limit_exceeded" in body ->
                "ChatGPT 订阅这段时间的额度用完了（可以在 ChatGPT 网页 设置 → 用量 里看）。等恢复了再用，或者先换别的成员。"
            "user_not_eligible" in body ->
                "这个 ChatGPT 账号不能把订阅额度给别的程序用（免费号或团队、企业版可能不行）。"
            "usage_unavailable" in body || "user_unavailable" in body ->
                "ChatGPT 那边暂时不可用，过一会儿再试。"
            "invalid_user" in body ->
                "ChatGPT 登录失效了：设置 → 模型服务 → ChatGPT 订阅 里重新登录。"
            else -> null
        }
    }

    /** call_id → 收到该调用时的 namespace，回传时原样回填。 */
    private val namespaces = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** 最近一次 chat 收到的原始函数调用 JSON。 */
    @Volatile var lastRawCalls: List<String> = emptyList()
        /**
         * Written only inside stream and chat.
         */
        private set

    /** 上游不认的参数，之后的请求里不再发。 */
    private val dropped = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    // ---- 请求构造 ----
    /**
     * @param messages 在第一条 user / assistant / tool 消息之前的 system 消息并入 instructions；
     * 其后的 system 消息降为 `developer` 消息。
     */
    fun body(model: String, messages: List<JsonObject>, tools: JsonArray?): JsonObject {
        // Collects the text of leading system messages, separated by blank lines.
        val instr = StringBuilder()
        val input = buildJsonArray {
            // Stays true until the first user, assistant or tool message.
            var first = true
            for (m in messages) {
                // Messages without a role are skipped entirely.
                val role = str(m, "role") ?: continue
                when (role) {
                    "system" -> {
                        val t = textOf(m["content"])
                        // Example: [system A, system B, user, system C] yields instructions
                        // "A\n\nB", and C becomes a developer message after the user message.
                        if (first) { if (instr.isNotEmpty()) instr.append("\n\n"); instr.append(t) }
                        else add(message("developer", listOf(part("input_text", t))))
                    }
                    "user" -> add(message("user", userParts(m["content"])))
                    "assistant" -> {
                        val t = textOf(m["content"])
                        // Blank assistant text is left out, so a turn that only calls tools
                        // produces only function_call items.
                        if (t.isNotBlank()) add(message("assistant", listOf(part("output_text", t))))
                        (m["tool_calls"] as? JsonArray)?.forEach { tc ->
                            val o = tc as? JsonObject ?: return@forEach
                            val fn = o["function"] as? JsonObject ?: return@forEach
                            // A missing id becomes an empty call_id, and the namespace lookup
                            // below then uses "" as its key.
                            val callId = str(o, "id") ?: ""
                            add(buildJsonObject {
                                put("type", "function_call")
                                put("call_id", callId)
                                put("name", str(fn, "name") ?: "")
                                // Uses the arguments string when str yields one, otherwise the
                                // element's JSON text, otherwise "{}".
                                put("arguments", str(fn, "arguments") ?: (fn["arguments"]?.toString() ?: "{}"))
                                // 回填该调用收到时的 namespace
                                namespaces[callId]?.let { put("namespace", it) }
                            })
                        }
                    }
                    "tool" -> add(buildJsonObject {
                        put("type", "function_call_output")
                        put("call_id", str(m, "tool_call_id") ?: "")
                        put("output", textOf(m["content"]))
                    })
                }
                // system 和不认识的角色不结束开头段
                if (role == "user" || role == "assistant" || role == "tool") first = false
            }
        }
        // Flattens chat-style {type:function, function:{...}} entries into flat function tools.
        // Non-function entries and entries without a function object are dropped.
        val flatTools = tools?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            if (str(o, "type") != "function") return@mapNotNull null
            val fn = o["function"] as? JsonObject ?: return@mapNotNull null
            buildJsonObject {
                put("type", "function")
                put("name", str(fn, "name") ?: "")
                str(fn, "description")?.let { put("description", it) }
                fn["parameters"]?.let { put("parameters", it) }
            }
        } ?: emptyList()
        return buildJsonObject {
            put("model", model)
            if (instr.isNotEmpty()) put("instructions", instr.toString())
            put("input", input)
            // stream must stay true, because stream parses the reply as server-sent events.
            put("store", false)
            put("stream", true)
            // Tools are omitted when there are none, or after the upstream rejected the tools
            // parameter.
            if (flatTools.isNotEmpty() && "tools" !in dropped) {
                // 工具包进单个命名空间
                val ns = buildJsonArray {
                    add(buildJsonObject {
                        put("type", "namespace")
                        put("name", NAMESPACE)
                        put("description", "AI集训营 给你的工具")
                        put("tools", JsonArray(flatTools))
                    })
                }
                put("tools", ns)
            }
            // summary:"auto"：让 ChatGPT 返回思考摘要
            if ("reasoning" !in dropped) {
                put("reasoning", buildJsonObject { put("summary", "auto") })
            }
        }
    }

    // ---- 流式 ----
    suspend fun chat(
        model: String,
        messages: List<JsonObject>,
        tools: JsonArray?,
        token: suspend (Boolean) -> String,
        onAccepted: () -> Unit,
        onDelta: (contentPiece: String, reasoningPiece: String) -> Unit
    ): ChatResult {
        // Reset so that lastRawCalls reflects only this call.
        lastRawCalls = emptyList()
        var refreshed = false
        var retries = 0
        while (true) {
            try {
                // The body is rebuilt on every attempt so that newly dropped parameters take
                // effect. token receives true only after a 401 has been seen.
                return stream(body(model, messages, tools), token(refreshed), onAccepted, onDelta)
            } catch (e: ApiException) {
                retries++
                if (e.status == 401 && !refreshed) { refreshed = true; continue }
                val p = unsupportedParam(e)
                // Each parameter is dropped at most once, and retries counts every failure. Trace:
                // a 401 leads to a refresh (1), a tools rejection to dropping tools (2), a
                // reasoning rejection to dropping reasoning (3), and the next error is thrown.
                if (p != null && p !in dropped && retries <= 3) { dropped.add(p); continue }
                throw e
            }
        }
    }

    /** 400 unsupported_capability 报的是哪个参数（"tools" / "reasoning[summary]" 等）。 */
    private fun unsupportedParam(e: ApiException): String? {
        // Only 400 bodies mentioning unsupported_capability count. A body that fails to parse
        // gives an empty param and so null.
        if (e.status != 400 || "unsupported_capability" !in e.body) return null
        val param = runCatching {
            (Json.parse(e.body).jsonObject["error"] as? JsonObject)?.let { str(it, "param") }
        }.getOrNull().orEmpty()
        // "reasoning[summary]" maps to "reasoning" and "tools[0]" maps to "tools". Any other param
        // returns null, which chat rethrows.
        return when { param.startsWith("tools") -> "tools"; param.startsWith("reasoning") -> "reasoning"; else -> null }
    }

    private suspend fun stream(
        body: JsonObject, token: String, onAccepted: () -> Unit,
        onDelta: (String, String) -> Unit
    ): ChatResult {
        val t0 = System.currentTimeMillis()
        val content = StringBuilder()
        val reasoning = StringBuilder()
        val calls = mutableListOf<ToolCall>()
        var usage = Usage()
        var completed = false
        var lastFinish: String? = null
        // 协程上下文里带 NoTimeLimit 时，请求不设时间上限
        val unlimited = coroutineContext[NoTimeLimit] != null
        val client = Http.client(proxyOf())
        // Trailing slashes are trimmed so that a base of ".../v1/" still yields
        // ".../v1/responses".
        val url = baseUrl.trimEnd('/') + "/responses"
        client.preparePost(url) {
            noTimeLimit(unlimited)
            header("Authorization", "Bearer $token")
            header("Accept", "text/event-stream")
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }.execute { resp ->
            if (resp.status.value !in 200..299) {
                val txt = resp.bodyAsText()
                throw ApiException(resp.status.value, txt,
                    retryAfterHeader(resp.headers["retry-after-ms"], resp.headers["Retry-After"]))
            }
            var accepted = false
            val channel = resp.bodyAsChannel()
            while (true) {
                // Reads until the channel ends, which is reported as null.
                val line = channel.readUTF8Line() ?: break
                // Only data: lines carry events. event:, comment and blank lines are ignored.
                if (!line.startsWith("data:")) continue
                val data = line.removePrefix("data:").trim()
                if (data.isEmpty() || data == "[DONE]") continue
                // Payloads that fail to parse are skipped without ending the stream.
                val ev = runCatching { Json.parse(data).jsonObject }.getOrNull() ?: continue
                // onAccepted fires once, on the first parsed event rather than on the HTTP status.
                if (!accepted) { onAccepted(); accepted = true }
                when (str(ev, "type")) {
                    "response.output_text.delta" -> str(ev, "delta")?.let { content.append(it); onDelta(it, "") }
                    "response.reasoning_summary_text.delta", "response.reasoning_text.delta" ->
                        str(ev, "delta")?.let { reasoning.append(it); onDelta("", it) }
                    // 多段摘要：段间补分隔
                    "response.reasoning_summary_part.done" ->
                        if (reasoning.isNotEmpty()) { reasoning.append("\n\n"); onDelta("", "\n\n") }
                    "response.output_item.done" -> {
                        val item = ev["item"] as? JsonObject
                        if (item != null && str(item, "type") == "function_call") {
                            // call_id is preferred over the item id, and "" is used when both are
                            // missing.
                            val id = str(item, "call_id") ?: str(item, "id") ?: ""
                            // 缓存 namespace，回传时原样带回
                            str(item, "namespace")?.let { namespaces[id] = it }
                            // A new list is assigned each time, so readers of the volatile field
                            // always see a complete list.
                            lastRawCalls = lastRawCalls + item.toString()
                            calls.add(ToolCall(id, str(item, "name") ?: "", str(item, "arguments") ?: "{}"))
                        }
                    }
                    // 流的收尾：记下用量和结束原因
                    "response.incomplete", "response.completed" -> {
                        // An incomplete event sets completed to false.
                        completed = str(ev, "type") == "response.completed"
                        val resp = ev["response"] as? JsonObject
                        // Usage from an earlier event is kept when this one has none.
                        usage = parseUsage(resp?.get("usage")) ?: usage
                        // If the response completed, the result is tool_calls when any call
                        // arrived and stop otherwise. If it was incomplete, the upstream reason is
                        // used, or "incomplete".
                        lastFinish = if (completed) {
                            if (calls.isNotEmpty()) "tool_calls" else "stop"
                        } else {
                            (resp?.get("incomplete_details") as? JsonObject)?.let { str(it, "reason") } ?: "incomplete"
                        }
                    }
                    // 转发的结构化错误（如 subscription_sharing_* / unsupported_capability）
                    "response.failed", "error" -> {
                        val resp = ev["response"] as? JsonObject
                        // The error object comes from response.error, then from the event's error,
                        // then from the event itself.
                        val err = (resp?.get("error") ?: ev["error"] ?: ev) as? JsonObject
                        val code = err?.let { str(it, "code") }
                        // The mapped status feeds chat's retries. For example,
                        // subscription_sharing_unsupported_capability gives 400 and reaches
                        // unsupportedParam, because the body text still contains
                        // unsupported_capability.
                        throw ApiException(statusOf(code ?: ""), buildJsonObject { put("error", err ?: ev) }.toString())
                    }
                }
            }
        }
        // lastFinish is set by either terminal event, so this throws only when the stream ended
        // without one.
        if (!completed && lastFinish == null) {   // 流在收尾前断掉
            throw ApiException(502, "ChatGPT 的回答流中途断了（没收到 response.completed）")
        }
        // millis covers the whole request, from before connecting until the stream ended.
        return ChatResult(content.toString(), reasoning.toString(),
            calls, usage.copy(millis = System.currentTimeMillis() - t0), lastFinish)
    }
}
