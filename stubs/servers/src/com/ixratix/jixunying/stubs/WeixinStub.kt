// Stand-in for the WeChat bot service (iLink: the long-poll for friends' messages, sending, the "online" notice,
// the upload parameter) and its media CDN (download and upload of AES-128-ECB sealed files), for tests and the
// start command: it listens on 127.0.0.1 only, keeps the friends' messages a test queues and the bot's sends, and
// computes every answer from the requests (cursor, context tokens, sealed bytes).
package com.ixratix.jixunying.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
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
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Serves `POST ilink/bot/getupdates` (holds the poll up to [pollMs] until a message past the cursor
 * `get_updates_buf` is queued), `ilink/bot/sendmessage` (kept in [sent]; needs the context token the friend's
 * message carried), `ilink/bot/msg/notifystart`, `ilink/bot/getuploadurl`, and under [cdnUrl] `GET download`
 * and `POST upload` (answers `x-encrypted-param`). Base URLs: [baseUrl] for the `weixin` setting, [cdnUrl] for `weixinCdn`.
 */
class WeixinStub(private val pollMs: Long = 1_000) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val lock = Object()
    private val inbox = mutableListOf<JsonObject>()
    private val cdn = mutableMapOf<String, ByteArray>()
    private val uploads = mutableMapOf<String, String>()
    /** The `msg` of each sendmessage, in order. */
    val sent = mutableListOf<JsonObject>()
    @Volatile var notified = 0
    private var lastAt = 0L
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val cdnUrl: String get() = "$baseUrl/c2c"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex -> runCatching { serve(ex) }.onFailure { ex.close() } }
        server.start()
    }

    /** A friend's text message. */
    fun friendSays(from: String, text: String) = queue(from, buildJsonObject { put("type", 1); putJsonObject("text_item") { put("text", text) } })

    /** A friend's file (or, with [image], a picture), sealed with a fresh key and put on the CDN; [text] goes along. */
    fun friendSends(from: String, name: String, bytes: ByteArray, image: Boolean = false, text: String? = null) {
        val key = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
        val param = UUID.randomUUID().toString()
        synchronized(lock) { cdn[param] = aes(Cipher.ENCRYPT_MODE, key, bytes) }
        val media = buildJsonObject { put("encrypt_query_param", param); put("aes_key", Base64.getEncoder().encodeToString(key)); put("encrypt_type", 1) }
        val item = if (image) buildJsonObject { put("type", 2); putJsonObject("image_item") { put("media", media) } }
            else buildJsonObject { put("type", 4); putJsonObject("file_item") { put("media", media); put("file_name", name); put("len", bytes.size.toString()) } }
        queue(from, *listOfNotNull(text?.let { buildJsonObject { put("type", 1); putJsonObject("text_item") { put("text", it) } } }, item).toTypedArray())
    }

    private fun queue(from: String, vararg items: JsonObject) = synchronized(lock) {
        inbox += buildJsonObject {
            put("message_id", inbox.size + 1); put("from_user_id", from); put("to_user_id", "bot@im.bot")
            put("create_time_ms", maxOf(System.currentTimeMillis(), lastAt + 1).also { lastAt = it }); put("message_type", 1); put("context_token", token(from))
            putJsonArray("item_list") { items.forEach { add(it) } }
        }
        lock.notifyAll()
    }

    /** What the bot has sent [to], as items, once there are at least [count]. */
    fun itemsTo(to: String, count: Int, timeoutMs: Long = 30_000): List<JsonObject> {
        fun got() = sent.filter { it["to_user_id"]?.jsonPrimitive?.content == to }.flatMap { m -> m["item_list"]!!.jsonArray.map { it.jsonObject } }
        val end = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            var left = timeoutMs
            while (left > 0) {
                got().takeIf { it.size >= count }?.let { return it }
                lock.wait(left)
                left = end - System.currentTimeMillis()
            }
            throw AssertionError("$to got ${got().size} of $count items: ${got()}")
        }
    }

    /** The picture of an image item the bot sent: fetched from the CDN and unsealed with the item's key. */
    fun imageOf(item: JsonObject): ByteArray {
        val media = item["image_item"]!!.jsonObject["media"]!!.jsonObject
        val hex = String(Base64.getDecoder().decode(media["aes_key"]!!.jsonPrimitive.content))
        val sealed = synchronized(lock) { cdn.getValue(media["encrypt_query_param"]!!.jsonPrimitive.content) }
        return aes(Cipher.DECRYPT_MODE, hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), sealed)
    }

    private fun token(from: String) = "ctx-" + Integer.toHexString(from.hashCode())

    private fun aes(mode: Int, key: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/ECB/PKCS5Padding").run { init(mode, SecretKeySpec(key, "AES")); doFinal(data) }

    private fun serve(ex: HttpExchange) {
        // one request a connection: a pooled connection left over from a cut long poll is never reused
        ex.responseHeaders.add("Connection", "close")
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when {
            path == "/c2c/download" -> {
                val bytes = synchronized(lock) { cdn[query["encrypted_query_param"]] } ?: return send(ex, 404, "没有这个文件")
                ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
            }
            path == "/c2c/upload" -> {
                val body = ex.requestBody.readBytes()
                val param = UUID.randomUUID().toString()
                synchronized(lock) {
                    if (uploads.remove(query["encrypted_query_param"]) != query["filekey"]) return send(ex, 400, "上传参数不对")
                    cdn[param] = body
                }
                ex.responseHeaders.add("x-encrypted-param", param)
                send(ex, 200, "")
            }
            !path.startsWith("/ilink/bot/") -> send(ex, 404, "")
            else -> {
                val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
                fun s(o: JsonObject, k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
                val answer = when (path.removePrefix("/ilink/bot/")) {
                    "msg/notifystart" -> { notified++; buildJsonObject { put("ret", 0) } }
                    "getupdates" -> {
                        val from = s(body, "get_updates_buf")?.toIntOrNull() ?: 0
                        val msgs = synchronized(lock) {
                            if (inbox.size <= from) lock.wait(pollMs)
                            inbox.drop(from)
                        }
                        buildJsonObject {
                            put("ret", 0); put("get_updates_buf", (from + msgs.size).toString()); put("longpolling_timeout_ms", pollMs)
                            putJsonArray("msgs") { msgs.forEach { add(it) } }
                        }
                    }
                    "sendmessage" -> {
                        val msg = body["msg"]!!.jsonObject
                        val to = s(msg, "to_user_id").orEmpty()
                        if (s(msg, "context_token") != token(to)) buildJsonObject { put("ret", -2); put("errmsg", "context_token 不对") }
                        else synchronized(lock) { sent += msg; lock.notifyAll(); buildJsonObject { put("ret", 0) } }
                    }
                    "getuploadurl" -> {
                        val param = UUID.randomUUID().toString()
                        synchronized(lock) { uploads[param] = s(body, "filekey").orEmpty() }
                        buildJsonObject { put("ret", 0); put("upload_param", param) }
                    }
                    else -> return send(ex, 404, "")
                }
                ex.responseHeaders.add("Content-Type", "application/json")
                send(ex, 200, answer.toString())
            }
        }
    }

    private fun send(ex: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
