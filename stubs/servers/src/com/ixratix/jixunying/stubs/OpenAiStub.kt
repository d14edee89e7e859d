// Stand-in for an OpenAI-style model service (chat completions and the model list), for tests and the start
// command: it listens on 127.0.0.1 only, and computes each reply from the request it is sent.
package com.ixratix.jixunying.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.InetSocketAddress

/** Serves `GET …/models` from [models] and `POST …/chat/completions` (plain or streamed). */
class OpenAiStub(private val models: List<String>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** The requests' bodies, in order. */
    val requests = mutableListOf<JsonObject>()
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/") { ex -> runCatching { serve(ex) }.onFailure { ex.close() } }
        server.start()
    }

    /** The reply to the last user message: it says back what it was given and how long it was. */
    fun replyTo(text: String) = "收到「$text」，共 ${text.length} 个字。"

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path.endsWith("/models") -> send(ex, buildJsonObject {
                put("object", "list")
                putJsonArray("data") { models.forEach { add(buildJsonObject { put("id", it); put("object", "model") }) } }
            }.toString())
            path.endsWith("/chat/completions") -> {
                val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
                synchronized(requests) { requests += body }
                val messages = body["messages"]?.jsonArray.orEmpty()
                val last = messages.lastOrNull { it.jsonObject["role"]?.jsonPrimitive?.contentOrNull == "user" }
                val text = last?.jsonObject?.get("content")?.let { c ->
                    if (c is JsonArray) c.joinToString("") { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull.orEmpty() }
                    else c.jsonPrimitive.content
                }.orEmpty()
                val reply = recorderOrJudge(text) ?: replyTo(text)
                val model = body["model"]?.jsonPrimitive?.contentOrNull ?: models.firstOrNull().orEmpty()
                val promptTokens = messages.sumOf { it.toString().length } / 4 + 1
                val usage = buildJsonObject {
                    put("prompt_tokens", promptTokens); put("completion_tokens", reply.length)
                    put("total_tokens", promptTokens + reply.length)
                }
                if (body["stream"]?.jsonPrimitive?.contentOrNull == "true") stream(ex, model, reply, usage)
                else send(ex, buildJsonObject {
                    put("id", "c${requests.size}"); put("object", "chat.completion"); put("model", model)
                    putJsonArray("choices") {
                        add(buildJsonObject {
                            put("index", 0); put("finish_reason", "stop")
                            putJsonObject("message") { put("role", "assistant"); put("content", reply) }
                        })
                    }
                    put("usage", usage)
                }.toString())
            }
            else -> { ex.sendResponseHeaders(404, -1); ex.close() }
        }
    }

    /**
     * The memory recorder's prompt (「你是记录员」): each statement the user made in the new dialog (「用户：…」, not a
     * question, not already in 【已经记下的】) comes back as a 「- 」 line, else 「无」. The stance judge's prompt
     * (「几位 AI 的回答」): a question of the form 「X还是Y」 becomes a topic with options a/b, and each 【label】 answer
     * takes the option it names first; other questions get {}. Anything else: null.
     */
    private fun recorderOrJudge(text: String): String? {
        if (text.startsWith("你是记录员")) {
            val known = text.substringAfter("【已经记下的】\n", "").substringBefore("\n\n").lines().map { it.removePrefix("- ") }
            val facts = text.substringAfter("【新对话】\n").lines().filter { it.startsWith("用户：") }.map { it.removePrefix("用户：").trim() }
                .filter { it.isNotEmpty() && !it.endsWith("？") && !it.endsWith("?") && it !in known }
            return if (facts.isEmpty()) "无" else facts.joinToString("\n") { "- $it" }
        }
        if (!text.contains("几位 AI 的回答：")) return null
        val question = text.substringAfter("用户问：\n").substringBefore("\n\n几位 AI 的回答")
        val pair = Regex("(.+?)还是(.+?)[？?。]*$").find(question) ?: return "{}"
        val options = pair.groupValues.drop(1).map { it.trim() }
        val answers = Regex("【(.+?)】\n([\\s\\S]*?)(?=\n\n【|\n\n如果用户问的是)").findAll(text).map { it.groupValues[1] to it.groupValues[2] }
        return buildJsonObject {
            put("question", question)
            putJsonArray("options") { options.forEachIndexed { i, o -> add(buildJsonObject { put("key", "ab"[i].toString()); put("text", o) }) } }
            putJsonObject("stances") {
                answers.forEach { (who, said) ->
                    val i = options.indices.minByOrNull { said.indexOf(options[it]).let { at -> if (at < 0) Int.MAX_VALUE else at } } ?: 0
                    putJsonObject(who) { put("option", "ab"[i].toString()); put("why", "回答里先说到「${options[i]}」") }
                }
            }
        }.toString()
    }

    private fun stream(ex: HttpExchange, model: String, reply: String, usage: JsonObject) {
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { out ->
            fun event(delta: JsonObject, finish: String?, withUsage: Boolean) {
                val chunk = buildJsonObject {
                    put("id", "c${requests.size}"); put("object", "chat.completion.chunk"); put("model", model)
                    putJsonArray("choices") {
                        add(buildJsonObject {
                            put("index", 0); put("delta", delta); put("finish_reason", finish?.let { JsonPrimitive(it) } ?: JsonPrimitive(null as String?))
                        })
                    }
                    if (withUsage) put("usage", usage)
                }
                out.write("data: $chunk\n\n".toByteArray()); out.flush()
            }
            reply.chunked(4).forEach { event(buildJsonObject { put("content", it) }, null, false) }
            event(buildJsonObject {}, "stop", true)
            out.write("data: [DONE]\n\n".toByteArray())
        }
    }

    private fun send(ex: HttpExchange, json: String) {
        val bytes = json.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
