/*
 * Asks a local model engine over HTTP for a model's context window. It tries the window of the
 * already running model first, then the model's own metadata, and returns 0 if both fail.
 * contextWindow turns the base address into a root, and running and trained each build one request
 * on it through http. Any exception in a lookup becomes null, so a failure only moves on to the
 * next source.
 */
package com.ixratix.jixunying.engine

import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.net.URISyntaxException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 从本地引擎取一个模型真正的上下文窗口。
 */
object LocalModelInfo {

    /**
     * baseUrl 是本地引擎地址，model 是模型名。
     * 取不到返回 0。
     */
    fun contextWindow(baseUrl: String, model: String): Int {
        // Drops trailing slashes and then one "/v1", so "root/v1/" becomes "root".
        val root = baseUrl.trimEnd('/').removeSuffix("/v1")
        return running(root, model) ?: trained(root, model) ?: 0
    }

    /** 正在运行的模型加载时用的窗口 */
    private fun running(root: String, model: String): Int? = runCatching {
        val obj = Json.parseToJsonElement(http("GET", "$root/api/ps", null)).jsonObject
        // A missing "models" key throws in !!, which runCatching turns into null. A non-integer or
        // non-positive length also gives null.
        obj["models"]!!.jsonArray.map { it.jsonObject }
            .firstOrNull { it["name"]?.jsonPrimitive?.content == model || it["model"]?.jsonPrimitive?.content == model }
            ?.get("context_length")?.jsonPrimitive?.intOrNull?.takeIf { it > 0 }
    }.getOrNull()

    /** 模型本身训练时的窗口 */
    private fun trained(root: String, model: String): Int? = runCatching {
        val body = buildJsonObject { put("model", model) }.toString()
        val info = Json.parseToJsonElement(http("POST", "$root/api/show", body))
            .jsonObject["model_info"]
        if (info is JsonObject) {
            // Takes the first key ending in ".context_length", whatever prefix it has.
            info.entries.firstOrNull { it.key.endsWith(".context_length") }
                ?.value?.jsonPrimitive?.intOrNull?.takeIf { it > 0 }
        } else null
    }.getOrNull()

    @Throws(IOException::class, URISyntaxException::class)
    private fun http(method: String, url: String, body: String?): String {
        // Ignores any configured proxy. It waits 3 s to connect and 10 s for data.
        val c = (URI(url).toURL().openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 3000
            readTimeout = 10000
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toByteArray()) }
            }
        }
        // inputStream throws on an HTTP error status, and the callers catch that.
        return c.inputStream.use { String(it.readBytes()) }
    }
}
