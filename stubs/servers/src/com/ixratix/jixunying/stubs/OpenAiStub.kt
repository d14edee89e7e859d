// Stand-in for an OpenAI-style model service (chat completions, the model list, embeddings, drawing, speech,
// dictation and the balance), for tests and the start command: it listens on 127.0.0.1 only, and computes each
// reply from the request it is sent.
package com.ixratix.jixunying.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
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

/**
 * Serves `GET …/models` from [models], `POST …/chat/completions` (plain or streamed), `POST …/embeddings`
 * (hashed character bigrams), `POST …/images/generations` (a PNG coloured from the prompt, as b64_json),
 * `POST …/audio/speech` (a WAV as long as the text), `POST …/audio/transcriptions` (says how long the audio was)
 * and the balances `GET …/user/balance`, `…/users/me/balance`, `…/credits` (100 less 0.01 a call served).
 */
class OpenAiStub(private val models: List<String>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** The requests' bodies, in order. */
    val requests = mutableListOf<JsonObject>()
    /** The drawing requests' bodies, in order. */
    val images = mutableListOf<JsonObject>()
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/") { ex -> runCatching { serve(ex) }.onFailure { ex.close() } }
        server.start()
    }

    /** The reply to the last user message: it says back what it was given and how long it was. */
    fun replyTo(text: String) = "收到「$text」，共 ${text.length} 个字。"

    /** Calls served other than chat and balance; each, like each chat request, takes 0.01 off the balance. */
    @Volatile var mediaCalls = 0
    val balance: Double get() = 100.0 - 0.01 * (synchronized(requests) { requests.size } + mediaCalls)

    /** A unit vector of [dim] from the text's hashed character bigrams, so texts sharing words lie near. */
    fun embed(text: String, dim: Int = 256): List<Float> {
        val v = FloatArray(dim)
        val t = " ${text.lowercase()} "
        for (i in 0 until t.length - 1) v[Math.floorMod(t.substring(i, i + 2).hashCode(), dim)] += 1f
        val n = kotlin.math.sqrt(v.sumOf { (it * it).toDouble() }).toFloat().takeIf { it > 0 } ?: 1f
        return v.map { it / n }
    }

    private fun serveMedia(ex: HttpExchange, path: String): Boolean {
        when {
            path.endsWith("/embeddings") -> {
                val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
                val input = body["input"].let { if (it is JsonArray) it.map { e -> e.jsonPrimitive.content } else listOf(it!!.jsonPrimitive.content) }
                // The model and encoding_format fields are not read here, so the vectors are
                // always float lists built from hashed text, while the real service returns
                // learned embeddings and gives base64 when that format is asked for.
                val dim = body["dimensions"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 256
                mediaCalls++
                send(ex, buildJsonObject {
                    put("object", "list"); put("model", body["model"]?.jsonPrimitive?.contentOrNull.orEmpty())
                    putJsonArray("data") {
                        input.forEachIndexed { i, t ->
                            add(buildJsonObject {
                                put("object", "embedding"); put("index", i)
                                putJsonArray("embedding") { embed(t, dim).forEach { add(JsonPrimitive(it)) } }
                            })
                        }
                    }
                    putJsonObject("usage") { put("prompt_tokens", input.sumOf { it.length }); put("total_tokens", input.sumOf { it.length }) }
                }.toString())
            }
            // Only the prompt is read: n, size and response_format are ignored and one picture
            // always comes back as b64_json, while the real service honours those fields.
            path.endsWith("/images/generations") -> {
                val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
                val prompt = body["prompt"]?.jsonPrimitive?.contentOrNull.orEmpty()
                synchronized(images) { images += body }
                mediaCalls++
                send(ex, buildJsonObject {
                    put("created", System.currentTimeMillis() / 1000)
                    putJsonArray("data") {
                        add(buildJsonObject { put("b64_json", java.util.Base64.getEncoder().encodeToString(png(prompt))); put("revised_prompt", prompt) })
                    }
                }.toString())
            }
            // Voice, model and response_format are ignored, so the answer is always a WAV, while
            // the real service sends MP3 unless another format is requested.
            path.endsWith("/audio/speech") -> {
                val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
                val text = body["input"]?.jsonPrimitive?.contentOrNull.orEmpty()
                mediaCalls++
                val bytes = wav(text)
                ex.responseHeaders.add("Content-Type", "audio/wav")
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            // The body is scanned only for an embedded WAV, and the model and other form fields
            // are never parsed. The text reports the audio's length instead of transcribing
            // speech, and any other audio format gives an empty string.
            path.endsWith("/audio/transcriptions") -> {
                val raw = ex.requestBody.readBytes()
                mediaCalls++
                val sec = wavSeconds(raw)
                send(ex, buildJsonObject {
                    put("text", if (sec > 0) "听到一段 ${"%.1f".format(sec)} 秒的话。" else "")
                }.toString())
            }
            path.endsWith("/user/balance") -> send(ex, buildJsonObject {
                put("is_available", balance > 0)
                putJsonArray("balance_infos") {
                    add(buildJsonObject { put("currency", "CNY"); put("total_balance", "%.2f".format(balance)) })
                }
            }.toString())
            path.endsWith("/users/me/balance") -> send(ex, buildJsonObject {
                put("code", 0); putJsonObject("data") { put("available_balance", balance) }
            }.toString())
            path.endsWith("/credits") -> send(ex, buildJsonObject {
                putJsonObject("data") { put("total_credits", 100.0); put("total_usage", 100.0 - balance) }
            }.toString())
            else -> return false
        }
        return true
    }

    /** A 32×32 PNG: a colour from the prompt's hash, a band as wide as the prompt is long. */
    private fun png(prompt: String): ByteArray {
        val w = 32; val h = 32; val c = prompt.hashCode()
        val rows = java.io.ByteArrayOutputStream()
        for (y in 0 until h) {
            rows.write(0)
            for (x in 0 until w) {
                val band = x < prompt.length.coerceAtMost(w)
                rows.write(if (band) 255 - (c and 0xff) else c and 0xff)
                rows.write((c shr 8) and 0xff); rows.write(if (band) y * 8 else (c shr 16) and 0xff)
            }
        }
        val out = java.io.ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val d = java.io.DataOutputStream(out)
            d.writeInt(data.size); val td = type.toByteArray() + data; d.write(td)
            d.writeInt(java.util.zip.CRC32().apply { update(td) }.value.toInt())
        }
        chunk("IHDR", java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
        val z = java.io.ByteArrayOutputStream()
        java.util.zip.DeflaterOutputStream(z).use { it.write(rows.toByteArray()) }
        chunk("IDAT", z.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** 16 kHz mono 16-bit: 0.2 s of tone a character, its pitch from the character. */
    private fun wav(text: String): ByteArray {
        val rate = 16000; val per = rate / 5
        val pcm = java.nio.ByteBuffer.allocate(text.length.coerceAtLeast(1) * per * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        text.ifEmpty { " " }.forEach { ch ->
            val f = 200.0 + ch.code % 600
            for (i in 0 until per) pcm.putShort((8000 * kotlin.math.sin(2 * Math.PI * f * i / rate)).toInt().toShort())
        }
        val data = pcm.array()
        return java.nio.ByteBuffer.allocate(44 + data.size).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size).put(data).array()
    }

    /** The seconds of the WAV found in a (multipart) body: its data size over its byte rate; 0 if none. */
    private fun wavSeconds(raw: ByteArray): Double {
        val at = (0..raw.size - 44).firstOrNull { raw[it] == 'R'.code.toByte() && String(raw, it, 4) == "RIFF" && String(raw, it + 8, 4) == "WAVE" }
            ?: return 0.0
        val b = java.nio.ByteBuffer.wrap(raw).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        val byteRate = b.getInt(at + 28).takeIf { it > 0 } ?: return 0.0
        var p = at + 12
        while (p + 8 <= raw.size) {
            val size = b.getInt(p + 4)
            if (String(raw, p, 4) == "data") return minOf(size, raw.size - p - 8).toDouble() / byteRate
            p += 8 + size
        }
        return 0.0
    }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (serveMedia(ex, path)) return
        when {
            path.endsWith("/models") -> send(ex, buildJsonObject {
                put("object", "list")
                putJsonArray("data") { models.forEach { add(buildJsonObject { put("id", it); put("object", "model") }) } }
            }.toString())
            path.endsWith("/chat/completions") -> {
                val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
                synchronized(requests) { requests += body }
                val messages = body["messages"]?.jsonArray.orEmpty()
                if (callTool(ex, body, messages)) return
                val last = messages.lastOrNull { it.jsonObject["role"]?.jsonPrimitive?.contentOrNull == "user" }
                val text = last?.jsonObject?.get("content")?.let { c ->
                    if (c is JsonArray) c.joinToString("") { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull.orEmpty() }
                    else c.jsonPrimitive.content
                }.orEmpty()
                val reply = recorderOrJudge(text) ?: replyTo(text)
                val model = body["model"]?.jsonPrimitive?.contentOrNull ?: models.firstOrNull().orEmpty()
                // The token counts are estimates, not tokenizer counts as the real service gives.
                // Prompt tokens are the messages' JSON length divided by four, plus one, so 40
                // characters give 11. Completion tokens are the reply's character count.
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

    /**
     * When the last message is the user's and its text asks for a tool offered in the request's `tools`
     * (搜… → web_search, 画一张… → draw_image, 改成… → edit_image, Word → write_word, 表格/Excel → write_excel,
     * 找一下我那份… → search_docs, 写文件 a b… → a write_file for each name, the text as content, 跑命令… → run_command,
     * 后台跑… → run_command in the background), answers with that call, its arguments taken from the text; true when it did.
     */
    private fun callTool(ex: HttpExchange, body: JsonObject, messages: List<JsonElement>): Boolean {
        val last = messages.lastOrNull()?.jsonObject ?: return false
        if (last["role"]?.jsonPrimitive?.contentOrNull != "user") return false
        val c = last["content"]
        val text = if (c is JsonArray) c.joinToString("") { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull.orEmpty() } else c?.jsonPrimitive?.contentOrNull.orEmpty()
        val offered = body["tools"]?.jsonArray.orEmpty().mapNotNull { it.jsonObject["function"]?.jsonObject?.get("name")?.jsonPrimitive?.contentOrNull }
        val said = text.substringBefore("\n\n[")
        val file = Regex("""\[图片：([^\]]+)]""").find(text)?.groupValues?.get(1)
        val name = Regex("""把(.+?)(写成|做成|整理成)""").find(said)?.groupValues?.get(1) ?: "文件"
        val files = if (said.startsWith("写文件")) said.removePrefix("写文件").trim().split(' ', '、').filter { it.isNotBlank() } else emptyList()
        val (tool, args) = when {
            "找一下我那份" in said -> "search_docs" to buildJsonObject { put("query", said.substringAfter("找一下我那份").trim('。', ' ')) }
            Regex("画(一张|一幅|张)").containsMatchIn(said) -> "draw_image" to buildJsonObject { put("prompt", said.substringAfter("画").trim('。', ' ')) }
            "改成" in said -> "edit_image" to buildJsonObject {
                file?.let { put("file", it) }
                putJsonArray("steps") {
                    add(buildJsonObject {
                        when {
                            "黑白" in said -> put("op", "gray")
                            "翻" in said -> put("op", "flip")
                            else -> { put("op", "redraw"); put("prompt", said) }
                        }
                    })
                }
            }
            "Word" in said -> "write_word" to buildJsonObject { put("name", name); put("markdown", "# $name\n\n$said") }
            "表格" in said || "Excel" in said -> "write_excel" to buildJsonObject {
                put("name", name)
                putJsonArray("rows") {
                    add(JsonArray(listOf(JsonPrimitive("序号"), JsonPrimitive("内容"))))
                    said.split('，', '、', '。').filter { it.isNotBlank() }.forEachIndexed { i, p -> add(JsonArray(listOf(JsonPrimitive("${i + 1}"), JsonPrimitive(p)))) }
                }
            }
            files.isNotEmpty() -> "write_file" to JsonObject(emptyMap())
            said.startsWith("跑命令") -> "run_command" to buildJsonObject { put("command", said.removePrefix("跑命令").trim()) }
            said.startsWith("搜") -> "web_search" to buildJsonObject { put("query", said.removePrefix("搜").trim('。', ' ')) }
            said.startsWith("后台跑") -> "run_command" to buildJsonObject { put("command", said.removePrefix("后台跑").trim('。', ' ')); put("background", true) }
            else -> return false
        }
        if (tool !in offered) return false
        val calls = (if (files.isEmpty()) listOf(args) else files.map { f -> buildJsonObject { put("path", f); put("content", said) } }).mapIndexed { i, a ->
            buildJsonObject {
                put("index", i); put("id", "call_${requests.size}_$i"); put("type", "function")
                putJsonObject("function") { put("name", tool); put("arguments", a.toString()) }
            }
        }
        val model = body["model"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val usage = buildJsonObject { put("prompt_tokens", messages.sumOf { it.toString().length } / 4 + 1); put("completion_tokens", 1) }
        fun chunk(delta: JsonObject, finish: String?) = buildJsonObject {
            put("id", "c${requests.size}"); put("object", "chat.completion.chunk"); put("model", model)
            putJsonArray("choices") { add(buildJsonObject { put("index", 0); put("delta", delta); put("finish_reason", finish?.let { JsonPrimitive(it) } ?: JsonPrimitive(null as String?)) }) }
            if (finish != null) put("usage", usage)
        }
        // A matched tool call is always streamed as server-sent events, even when the request did
        // not set stream. The real service would then answer with a single chat.completion JSON
        // object.
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { out ->
            out.write("data: ${chunk(buildJsonObject { putJsonArray("tool_calls") { calls.forEach { add(it) } } }, null)}\n\n".toByteArray())
            out.write("data: ${chunk(buildJsonObject {}, "tool_calls")}\n\ndata: [DONE]\n\n".toByteArray())
        }
        return true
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
                    // Usage always rides on the finishing chunk, while the real service streams
                    // usage only when stream_options.include_usage is set, and then as a separate
                    // chunk with empty choices.
                    if (withUsage) put("usage", usage)
                }
                out.write("data: $chunk\n\n".toByteArray()); out.flush()
            }
            // Each delta carries only content in pieces of four characters, with no opening delta
            // that names the assistant role, unlike the real service's first chunk.
            reply.chunked(4).forEach { event(buildJsonObject { put("content", it) }, null, false) }
            event(buildJsonObject {}, "stop", true)
            out.write("data: [DONE]\n\n".toByteArray())
        }
    }

    override fun close() = server.stop(0)
}

/** A JSON answer with status 200 (the stand-ins in this folder share it). */
internal fun send(ex: HttpExchange, json: String) {
    val bytes = json.toByteArray()
    ex.responseHeaders.add("Content-Type", "application/json")
    ex.sendResponseHeaders(200, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
}
