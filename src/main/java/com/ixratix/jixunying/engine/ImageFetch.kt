/*
 * Shrinks image bytes to capped JPEGs and runs the AI redraw step of photo editing. The redraw
 * sends the current pixels as a PNG in a multipart post to the edit provider's images/edits, takes
 * back base64 or a URL, bills one image and decodes the result.
 */
package com.ixratix.jixunying.engine

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.ixratix.jixunying.model.MediaPick
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import java.io.ByteArrayOutputStream
import kotlin.coroutines.coroutineContext
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * 把图压成 JPEG：长边不超过 [maxSide]，质量从 85 往下试到不超过 [maxBytes]。解不开或压不到时给 null。
 */
internal fun shrinkImageToJpeg(raw: ByteArray, maxSide: Int, maxBytes: Int): ByteArray? = runCatching {
    val src = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return null
    // Scale factor against the long side: a 4000x3000 image with maxSide 2048 gives 0.512, so
    // 2048x1536; at or below maxSide the original bitmap is kept.
    val s = maxSide.toDouble() / maxOf(src.width, src.height)
    val b = if (s < 1) Bitmap.createScaledBitmap(src, (src.width * s).toInt().coerceAtLeast(1), (src.height * s).toInt().coerceAtLeast(1), true) else src
    // Each quality is tried in order and the first output within maxBytes wins; if even quality 45
    // is too big the result is null.
    for (q in listOf(85, 75, 60, 45)) {
        val out = ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, q, it) }.toByteArray()
        if (out.size <= maxBytes) return out
    }
    null
}.getOrNull()

/** 下载帖子里的一张图（带上帖子页当来源），统一压成 JPEG（长边 2048、4MB 以内）；下不来就抛错。 */
internal suspend fun Engine.postImageJpeg(u: String, referer: String): ByteArray {
    val r = fetchImageResponse(u, referer)
    if (r.status.value !in 200..299) throw ApiException(r.status.value, "图片下载失败（${r.status.value}）：$u")
    val raw = r.readRawBytes()
    return shrinkImageToJpeg(raw, 2048, 4_000_000) ?: throw PhotoEdit.Problem("下载到的不是能读的图片：$u")
}

/**
 * 改图里交给 AI 重画的一步：用能改图的服务（OpenAI 式 images/edits）按提示词改当前的图，按张记账。
 */
internal suspend fun Engine.redrawFor(msgId: String, req: PhotoEdit.Redraw): Pixels {
    val choice = MediaPick.edit(state, null) ?: throw PhotoEdit.Problem("还没有能改图的服务商，AI 重画做不了")
    val p = state.provider(choice.providerId) ?: throw PhotoEdit.Problem("改图的服务商不在了")
    val png = encodePixels(req.image)
    val http = Http.client(proxyFor(p))
    val resp = http.post(p.baseUrl.trimEnd('/') + "/images/edits") {
        if (p.apiKey.isNotBlank()) header(HttpHeaders.Authorization, "Bearer ${p.apiKey.trim()}")
        setBody(MultiPartFormDataContent(formData {
            append("model", choice.modelId)
            append("prompt", req.prompt)
            append("n", "1")
            append("image", png, Headers.build {
                append(HttpHeaders.ContentType, "image/png")
                append(HttpHeaders.ContentDisposition, "filename=\"$msgId.png\"")
            })
        }))
    }
    val text = resp.bodyAsText()
    if (resp.status.value !in 200..299) throw ApiException(resp.status.value, text)
    // Only the first element of data is used; a missing or non-object entry is reported as a 502
    // carrying the body text.
    val item = Json.parse(text).jsonObject["data"]?.jsonArray?.firstOrNull() as? JsonObject ?: throw ApiException(502, text)
    // Inline base64 wins; a URL is fetched with the same proxied client, without the Authorization
    // header.
    val bytes = item.str("b64_json")?.let { Base64.decode(it) } ?: item.str("url")?.let { http.get(it).readRawBytes() }
        ?: throw ApiException(502, text)
    // runCatching swallows billing failures so a finished redraw is still returned; the
    // conversation id comes from the UsageTag in the coroutine context and is empty when absent.
    runCatching { costs.bill(p, choice.modelId, "image", units = 1.0, convId = coroutineContext[UsageTag]?.convId.orEmpty(),
        booked = MediaPick.imageCost(state, p.id, choice.modelId)) }
    return PhotoEdit.load(bytes) ?: throw PhotoEdit.Problem("AI 重画回来的图读不了")
}
