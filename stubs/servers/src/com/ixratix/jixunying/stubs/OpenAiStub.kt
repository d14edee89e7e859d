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
                val reply = replyTo(text)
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
