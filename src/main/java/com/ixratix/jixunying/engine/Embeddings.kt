/*
 * Turns a batch of texts into embedding vectors through an OpenAI-compatible /embeddings endpoint,
 * with the proxy for each provider picked by the injected proxyOf function. embed sends every text
 * in one request and rejects a non-2xx status, a non-JSON body, an error object or a missing data
 * array. It then places each vector by its index and checks that every slot is filled and all
 * dimensions match. Only after a successful parse does it report prompt tokens to the optional
 * onBilled callback.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.EmbedModels
import com.ixratix.jixunying.model.ProviderConfig
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.*

/**
 * 向量模型客户端 —— 调 OpenAI 兼容的 /embeddings，把文字变成向量。
 *
 * 用完一次记一次流水。
 */
class Embeddings(private val proxyOf: (ProviderConfig) -> String) {

    /** 每次调用的流水在这儿落一笔。 */
    @Volatile
    var onBilled: ((ProviderConfig, String, Int) -> Unit)? = null

    // Vectors line up one-to-one with the input texts; promptTokens is 0 when the response has no
    // usage.
    class Embedded(val vectors: List<FloatArray>, val promptTokens: Int)

    /**
     * 把 [texts] 变成等长的向量列表。顺序和输入严格对齐——第 i 个向量就是第 i 段话的。
     */
    suspend fun embed(p: ProviderConfig, model: String, texts: List<String>): Embedded {
        /**
         * An empty batch returns at once, with no HTTP call and no billing.
         */
        if (texts.isEmpty()) return Embedded(emptyList(), 0)
        val client = Http.client(proxyOf(p))

        /**
         * Trailing slashes are trimmed so that a base URL such as ".../v1/" still gives
         * ".../v1/embeddings".
         */
        val url = "${p.baseUrl.trimEnd('/')}/embeddings"
        val resp = client.post(url) {
            header("Authorization", "Bearer ${p.apiKey.trim()}")
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("model", model)
                    putJsonArray("input") { texts.forEach { add(it) } }
                    // 按注册表决定要不要带 dimensions
                    if (EmbedModels.sendsDimensions(p)) put("dimensions", 1024)
                }.toString()
            )
        }
        /**
         * The body is read before the status check so the error can carry the server's text.
         */
        val raw = resp.bodyAsText()
        if (resp.status.value !in 200..299) {
            throw ApiException(resp.status.value, raw)
        }

        /**
         * A body that fails to parse, or that parses to something other than an object, both land
         * here.
         */
        val obj = runCatching { Json.parse(raw).jsonObject }.getOrNull()
            ?: throw ApiException(resp.status.value, "向量接口返回的不是 JSON：${raw.take(300)}")
        // 状态码是 2xx 也可能带 error 字段
        (obj["error"] as? JsonObject)?.let { err ->
            val code = err.str("code") ?: ""
            val msg = err.str("message") ?: err.toString().take(300)
            // The status is forced to 400 because the HTTP status here may be 2xx.
            throw ApiException(400, "向量接口报错：$msg" + if (code.isNotEmpty()) "（$code）" else "")
        }
        val data = obj["data"] as? JsonArray
            ?: throw ApiException(resp.status.value, "向量接口没返回 data：${raw.take(300)}")

        // 按 index 回填——别假设它按顺序给。少了一条就报错
        val out = arrayOfNulls<FloatArray>(texts.size)
        for (el in data) {
            val o = el as? JsonObject ?: continue
            // Items with no integer index are skipped, so they count as missing below.
            val idx = o["index"]?.jsonPrimitive?.intOrNull ?: continue
            // Out-of-range indexes are ignored, and for a repeated index the first filled one
            // wins.
            if (idx !in texts.indices || out[idx] != null) continue
            val vec = (o["embedding"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.floatOrNull }
                ?: emptyList()
            // An empty or non-numeric embedding leaves the slot null, which is reported as
            // missing.
            if (vec.isNotEmpty()) out[idx] = vec.toFloatArray()
        }
        /**
         * For example, with 3 texts and data carrying only indexes 0 and 2, missing is 1 and the
         * message says item 2 of 3.
         */
        val missing = out.indexOfFirst { it == null }
        if (missing >= 0) {
            throw ApiException(
                resp.status.value,
                "向量接口少回了第 ${missing + 1} 条（一次发了 ${texts.size} 条）：${raw.take(300)}"
            )
        }

        /**
         * The check above guarantees no nulls, so the non-null assertions cannot fail.
         */
        val vectors = out.map { it!! }
        // 同一批里维度必须一致
        val dim0 = vectors.first().size
        if (vectors.any { it.size != dim0 }) {
            throw ApiException(
                resp.status.value,
                "向量接口返回的维度不一致：" + vectors.map { it.size }.distinct().joinToString("、")
            )
        }

        val usage = obj["usage"] as? JsonObject
        val promptTokens = usage?.get("prompt_tokens")?.jsonPrimitive?.intOrNull ?: 0
        // 记账出错不影响返回结果
        runCatching { onBilled?.invoke(p, model, promptTokens) }
        return Embedded(vectors, promptTokens)
    }
}
