/*
 * Sends chat requests along one of three routes and returns a ChatResult. viaHost providers go
 * through the host relay and are not billed here; the chatgpt kind uses a cached ResponsesApi; the
 * rest stream SSE from chat/completions into text, reasoning, merged tool calls, usage and search
 * sources, with tool calls written into the text recognized afterwards.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.SearchSource
import com.ixratix.jixunying.model.Usage
import io.ktor.client.request.get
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 模型调用：OpenAI 式 chat/completions（流式 SSE、工具、用量）。
 * 电脑本机的模型（viaHost）交给 [Engine.hostChat] 经电脑转发；ChatGPT 订阅走 [ResponsesApi]。
 * 每次调用的用量按协程上下文里的 [UsageTag] 记账。
 */
class LlmClient(private val engine: Engine) {
    /** ChatGPT 订阅的线路，每个服务商一条（它记着工具调用的命名空间和上游不认的参数）。 */
    private val responses = java.util.concurrent.ConcurrentHashMap<String, ResponsesApi>()

    suspend fun chat(
        p: ProviderConfig,
        model: String,
        messages: List<JsonObject>,
        temperature: Double? = null,
        tools: JsonArray? = null,
        extra: JsonObject? = null,
        onSources: (List<SearchSource>) -> Unit = {},
        thinking: JsonObject? = null,
        onChunk: (content: String, reasoning: String) -> Unit,
    ): ChatResult {
        // A NoTimeLimit element in the caller's context lifts this request's time limits on the
        // streaming route and is passed into the host request.
        val unlimited = coroutineContext[NoTimeLimit] != null
        val r = when {
            // Without a host relay set, the viaHost route fails at once instead of falling back to
            // a direct call.
            p.viaHost -> (engine.hostChat ?: throw IllegalStateException("「${p.name}」是电脑本机的模型，要手机连上电脑才能用"))(
                p, model, HostChatCodec.request(messages, temperature, tools, extra, thinking, unlimited), onChunk)
            // The key joins id and base URL, so a changed base URL gets a fresh ResponsesApi
            // instead of reusing one built for the old address.
            p.kind == "chatgpt" -> responses.getOrPut(p.id + "@" + p.baseUrl) { ResponsesApi({ engine.proxyFor(p) }, p.baseUrl) }
                .chat(model, messages, tools, { refresh -> engine.chatgptToken(refresh) }, {}, onChunk)
            else -> completions(p, model, messages, temperature, tools, extra, onSources, thinking, unlimited, onChunk)
        }
        // 经电脑转发的由电脑记账，这边不再记
        if (!p.viaHost) engine.billChat(p, model, r.usage, coroutineContext[UsageTag])
        return r
    }

    private suspend fun completions(
        p: ProviderConfig, model: String, messages: List<JsonObject>, temperature: Double?, tools: JsonArray?,
        extra: JsonObject?, onSources: (List<SearchSource>) -> Unit, thinking: JsonObject?, unlimited: Boolean,
        onChunk: (String, String) -> Unit,
    ): ChatResult {
        // extra is merged after the fixed keys and thinking after extra, so on a clash the later
        // put overwrites: thinking beats extra, and both can replace model, stream or temperature.
        val body = buildJsonObject {
            put("model", model)
            put("messages", JsonArray(messages))
            put("stream", true)
            put("stream_options", buildJsonObject { put("include_usage", true) })
            if (temperature != null) put("temperature", temperature)
            if (!tools.isNullOrEmpty()) put("tools", tools)
            // 平台各自的附加参数（思考开关、联网等）原样并进请求体
            extra?.forEach { (k, v) -> put(k, v) }
            thinking?.forEach { (k, v) -> put(k, v) }
        }
        val t0 = System.currentTimeMillis()
        val content = StringBuilder()
        val reasoning = StringBuilder()
        // Sorted by index so tool calls come back in the order the model numbered them, not
        // arrival order.
        val calls = sortedMapOf<Int, Array<String>>()   // index → [id, name, arguments]
        val sources = mutableListOf<SearchSource>()
        var usage = Usage()
        var finish: String? = null
        Http.client(engine.proxyFor(p)).preparePost(p.baseUrl.trimEnd('/') + "/chat/completions") {
            noTimeLimit(unlimited)
            if (p.apiKey.isNotBlank()) header("Authorization", "Bearer ${p.apiKey.trim()}")
            header("Accept", "text/event-stream")
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }.execute { resp ->
            if (resp.status.value !in 200..299) throw ApiException(resp.status.value, resp.bodyAsText(),
                retryAfterHeader(resp.headers["retry-after-ms"], resp.headers["Retry-After"]))
            val ch = resp.bodyAsChannel()
            // Reads until the channel ends; only data: lines count, and blank payloads, [DONE] and
            // unparsable JSON are skipped rather than ending the stream.
            while (true) {
                val line = ch.readUTF8Line() ?: break
                if (!line.startsWith("data:")) continue
                val data = line.removePrefix("data:").trim()
                if (data.isEmpty() || data == "[DONE]") continue
                // A parsed event with an error object aborts the stream as a 500; a later usage
                // object replaces any earlier one.
                val ev = runCatching { Json.parse(data).jsonObject }.getOrNull() ?: continue
                (ev["error"] as? JsonObject)?.let { throw ApiException(500, ev.toString()) }
                (ev["usage"] as? JsonObject)?.let { u -> usage = usageOf(u) }
                val found = sourcesOf(ev)
                // onSources fires only when a new URL appears and gets the whole list deduplicated
                // by URL; events with [a,b] then [b,c] call it with [a,b] then [a,b,c].
                if (found.isNotEmpty() && found.any { s -> sources.none { it.url == s.url } }) {
                    found.filter { s -> sources.none { it.url == s.url } }.let { sources += it }
                    onSources(sources.toList())
                }
                // Events without choices, such as a usage-only chunk, stop here after usage and
                // sources are taken.
                val choice = (ev["choices"] as? JsonArray)?.firstOrNull() as? JsonObject ?: continue
                (choice["finish_reason"] as? JsonPrimitive)?.contentOrNull?.let { finish = it }
                val delta = choice["delta"] as? JsonObject ?: continue
                val c = str(delta, "content").orEmpty()
                // reasoning_content is read first and reasoning only when it is absent; chunks
                // with neither text nor reasoning do not reach onChunk.
                val r = (str(delta, "reasoning_content") ?: str(delta, "reasoning")).orEmpty()
                if (c.isNotEmpty() || r.isNotEmpty()) { content.append(c); reasoning.append(r); onChunk(c, r) }
                (delta["tool_calls"] as? JsonArray)?.forEach { el ->
                    val tc = el as? JsonObject ?: return@forEach
                    // Fragments without an index go to a new slot at the current size; name and
                    // arguments fragments are appended, and a non-empty id replaces the earlier
                    // one.
                    val i = (tc["index"] as? JsonPrimitive)?.intOrNull ?: calls.size
                    val slot = calls.getOrPut(i) { arrayOf("", "", "") }
                    str(tc, "id")?.let { if (it.isNotEmpty()) slot[0] = it }
                    (tc["function"] as? JsonObject)?.let { fn ->
                        str(fn, "name")?.let { slot[1] += it }
                        str(fn, "arguments")?.let { slot[2] += it }
                    }
                }
            }
        }
        var toolCalls = calls.values.map { (id, name, args) -> ToolCall(id.ifEmpty { "call_${engine.newId()}" }, name, args) }
        var text = content.toString()
        // 有的模型不用结构化 tool_calls，把调用写进正文：认出来照常执行
        if (toolCalls.isEmpty() && !tools.isNullOrEmpty()) {
            // Only names of declared function tools are accepted from the text; a hit replaces the
            // text with what remains and sets finish to tool_calls.
            val names = tools.mapNotNull { ((it as? JsonObject)?.get("function") as? JsonObject)?.let { f -> str(f, "name") } }.toSet()
            TextToolCalls.extract(text, names)?.let { (found, rest) -> toolCalls = found; text = rest; finish = "tool_calls" }
        }
        return ChatResult(text, reasoning.toString(), toolCalls,
            usage.copy(millis = System.currentTimeMillis() - t0), finish)
    }

    /**
     * Missing counts become 0; cached tokens come from prompt_tokens_details.cached_tokens, else
     * prompt_cache_hit_tokens.
     */
    private fun usageOf(u: JsonObject): Usage = Usage(
        prompt = u["prompt_tokens"]?.jsonPrimitive?.intOrNull ?: 0,
        completion = u["completion_tokens"]?.jsonPrimitive?.intOrNull ?: 0,
        cached = ((u["prompt_tokens_details"] as? JsonObject)?.get("cached_tokens") as? JsonPrimitive)?.intOrNull
            ?: (u["prompt_cache_hit_tokens"] as? JsonPrimitive)?.intOrNull ?: 0,
    )

    /** 联网模型随流带回的来源：search_results / web_search（对象）或 citations（网址）。 */
    private fun sourcesOf(ev: JsonObject): List<SearchSource> {
        // The first present key wins even if it is not an array, which then yields no sources;
        // bare strings become sources whose title and URL are that string, and objects need a url.
        val arr = (ev["search_results"] ?: ev["web_search"] ?: ev["citations"]) as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            when (el) {
                is JsonPrimitive -> el.contentOrNull?.let { SearchSource(title = it, url = it, snippet = "") }
                is JsonObject -> str(el, "url")?.let { SearchSource(title = str(el, "title") ?: it, url = it, snippet = str(el, "content") ?: str(el, "snippet") ?: "") }
                else -> null
            }
        }
    }

    /** 这家服务商的模型 id 列表（GET /models）。 */
    suspend fun listModels(p: ProviderConfig): List<String> {
        val resp = Http.client(engine.proxyFor(p)).get(p.baseUrl.trimEnd('/') + "/models") {
            if (p.apiKey.isNotBlank()) header("Authorization", "Bearer ${p.apiKey.trim()}")
        }
        val text = resp.bodyAsText()
        if (resp.status.value !in 200..299) throw ApiException(resp.status.value, text)
        val o = Json.parse(text).jsonObject
        // Entries may be objects with id or name, or bare strings; the list comes from data or
        // models, is empty when neither is an array, and drops duplicates keeping first order.
        return ((o["data"] ?: o["models"]) as? JsonArray ?: JsonArray(emptyList())).mapNotNull {
            (it as? JsonObject)?.let { m -> str(m, "id") ?: str(m, "name") } ?: (it as? JsonPrimitive)?.contentOrNull
        }.distinct()
    }
}
