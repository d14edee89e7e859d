package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.VideoMediaUse
import com.ixratix.jixunying.model.VideoModel
import com.ixratix.jixunying.model.VideoPick
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import java.net.URI
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * 视频生成接口——提交任务、轮询结果、取消任务。
 *
 * 视频 API 是异步的：先提交任务拿到编号，再按编号轮询，做完回一个下载地址。
 * 要参考素材时，没有远程地址的素材先传到 OSS，再把素材地址填进任务参数。
 * 下载中断时带着任务编号调 [await]，做好的视频直接从原地址补下，不重新提交。
 */
class VideoGen(
    /** 按厂商档案返回应走的代理，每次调用现取。 */
    private val proxyOf: (ProviderConfig) -> String?,
    private val pollMs: Long = 10_000,
) {
    /** 发给接口的参考素材：用途 [use] 与地址 [url]。 */
    class Media(val use: String, val url: String)

    /** 一次出片的用量：[output] 视频秒、[input] 输入视频秒（编辑/补帧）、[images] 参考图张数。 */
    class Usage(val output: Double, val input: Double = 0.0, val images: Int = 0) {
        /**
         * Sum of generated and input video seconds. The image count is kept apart and never added,
         * so output 5.0 with input 3.0 gives 8.0.
         */
        val total: Double get() = output + input
    }
    /**
     * Holds the downloaded bytes, the usage and the resolution that await was given, which
     * generate has already resolved through VideoPick.
     */
    class Result(val bytes: ByteArray, val usage: Usage, val resolution: String) {
        /**
         * Counts only output seconds, so input seconds from edit or frame tasks are left out.
         */
        val seconds get() = usage.output
    }
    /** 模型做好了，但视频下载失败——凭任务编号下载复原。 */
    class DownloadFailed(val usage: Usage, val resolution: String, message: String) : Exception(message) {
        /**
         * Like Result.seconds, this is output only. The whole usage travels with the exception, so
         * a caller can still account for a finished task whose file could not be fetched.
         */
        val seconds get() = usage.output
    }

    /**
     * 提交 → 轮询 → 下载，全程挂起。[onTask] 在拿到任务编号时立刻回调（可持久化存盘以便断点复原），
     * [onStatus] 回报进度词：提交中 / 传素材 / 排队中 / 生成中 / 下载中。
     */
    suspend fun generate(
        p: ProviderConfig, modelId: String, prompt: String,
        resolution: String, duration: Int, ratio: String, audio: Boolean,
        inputs: List<VideoInput> = emptyList(),
        timeoutMin: Int = 15,
        onTask: (String) -> Unit = {},
        onStatus: (String) -> Unit = {},
    ): Result {
        // The model record picks the vendor branch below and feeds every later resolution,
        // duration and ratio lookup.
        val model = VideoPick.model(modelId)
        val res = VideoPick.resolutionFor(model, resolution)
        // 千问带素材且模型收素材时，负时长（自动）原样传 -1；其余夹到模型认的秒数上。
        val dur = if (duration < 0 && model.vendor == "dashscope" && inputs.isNotEmpty() &&
            model.media.isNotEmpty()) -1 else VideoPick.durationFor(model, duration)
        // 参考图张数，用于记账
        val images = inputs.count { it.use in setOf("first_frame", "last_frame", "reference_image") }
        // The client is built for each call from the current proxy, so a changed proxy takes
        // effect on the next generate.
        val client = Http.client(proxyOf(p))
        val taskId = if (model.vendor == "minimax") {
            // minimax：没有远程地址的素材转成 base64 data URI 内嵌
            val medias = inputs.map {
                // An input without a url must carry bytes, otherwise the !! throws before anything
                // is sent.
                val uri = it.url ?: ("data:" + it.mime + ";base64," + Base64.getEncoder().encodeToString(it.bytes!!))
                Media(it.use, uri)
            }
            onStatus("提交中")
            // The ratio goes in unchanged here and is corrected inside minimaxBody against the
            // model's ratios, unlike the other branch, which corrects it before building the body.
            val r = client.post(root(p) + "/v2/video_generation") {
                header(HttpHeaders.Authorization, "Bearer " + p.apiKey.trim())
                contentType(ContentType.Application.Json)
                setBody(minimaxBody(model, prompt, res, dur, ratio, medias).toString())
            }
            // minimaxJson also fails on a non-zero base_resp code, even when the HTTP status is
            // 200.
            val j = r.minimaxJson()
            j.str("task_id")
                ?: throw ApiException(200, "没有返回任务编号：" + j.toString().take(300))
        } else {
            // Inputs are uploaded one after another in list order. Passing index i keeps file
            // names distinct when two uploads fall in the same millisecond.
            val medias = inputs.mapIndexed { i, v ->
                val url = v.url
                if (url != null) Media(v.use, url)
                else {
                    onStatus("传素材 " + (i + 1) + "/" + inputs.size)
                    Media(v.use, upload(client, p, model.id, v, i))
                }
            }
            // 选了 adaptive 且模型收素材时原样发 adaptive，否则交给 ratioFor 校正
            val ratioParam = if (ratio == "adaptive" && model.media.isNotEmpty()) "adaptive"
                else VideoPick.ratioFor(model, ratio)
            onStatus("提交中")
            val r = client.post(root(p) + "/api/v1/services/aigc/video-generation/video-synthesis") {
                header(HttpHeaders.Authorization, "Bearer " + p.apiKey.trim())
                header("X-DashScope-Async", "enable")
                if (medias.any { it.url.startsWith("oss://") }) header("X-DashScope-OssResourceResolve", "enable")
                contentType(ContentType.Application.Json)
                setBody(body(model, prompt, res, dur, ratioParam, audio, medias).toString())
            }
            val j = r.jsonOrThrow()
            (j["output"] as? JsonObject)?.str("task_id")
                ?: throw ApiException(200, "没有返回任务编号：" + j.toString().take(300))
        }
        // onTask fires before any polling, so if the wait is interrupted the id is already
        // available for resuming through await.
        onTask(taskId)
        onStatus("排队中")
        // await gets the clamped dur. The -1 automatic value reaches Usage only when the task
        // reports no usage, and there coerceAtLeast turns it into 0.
        return await(p, model.id, taskId, res, dur, images, timeoutMin, onStatus)
    }

    /**
     * 素材直传阿里云 OSS，返回 oss:// 地址，走两步：
     * ①调 getPolicy 换上传凭证；②带凭证把字节以表单直传 OSS，回 200 即成功。
     */
    private suspend fun upload(
        client: HttpClient, p: ProviderConfig, modelId: String, v: VideoInput, index: Int,
    ): String {
        // Step one asks for an upload policy scoped to this model. Its data fields supply both the
        // target host and the form fields below.
        val pol = client.get(root(p) + "/api/v1/uploads") {
            header(HttpHeaders.Authorization, "Bearer " + p.apiKey.trim())
            parameter("action", "getPolicy")
            parameter("model", modelId)
        }
        val pj = pol.jsonOrThrow()
        val pd = pj["data"] as? JsonObject
            ?: throw ApiException(200, "取上传凭证没返回 data：" + pj.toString().take(300))
        // Each policy field throws if missing. These calls run while the form is built, before the
        // request is sent, so a missing field stops the upload before it starts.
        fun need(k: String) = pd.str(k)
            ?: throw ApiException(200, "上传凭证里没有 " + k)
        // The extension is the text after the last dot, lowercased, with non-alphanumerics
        // dropped. No dot or nothing left gives bin, so "Clip.MP4" gives mp4 and "a.+" gives bin.
        val ext = v.name.substringAfterLast('.', "").lowercase()
            .filter { it.isLetterOrDigit() }.ifEmpty { "bin" }
        val fileName = "jxy_" + System.currentTimeMillis() + "_" + index + "." + ext
        val key = need("upload_dir") + "/" + fileName
        val up = client.post(need("upload_host")) {
            setBody(MultiPartFormDataContent(formData {
                append("OSSAccessKeyId", need("oss_access_key_id"))
                append("Signature", need("signature"))
                append("policy", need("policy"))
                append("x-oss-object-acl", need("x_oss_object_acl"))
                append("x-oss-forbid-overwrite", need("x_oss_forbid_overwrite"))
                append("key", key)
                // Asks OSS to answer with status 200 on success, which is the only status accepted
                // below.
                append("success_action_status", "200")
                append("file", v.bytes!!, Headers.build {
                    append(HttpHeaders.ContentType, v.mime)
                    append(HttpHeaders.ContentDisposition, "filename=\"" + fileName + "\"")
                })
            }))
        }
        // The returned key joins upload_dir and the generated name. This is the value the task
        // body references and the reason the resolve header is needed.
        if (up.status.value == 200) return "oss://" + key
        throw ApiException(up.status.value, "传素材《" + v.name + "》失败：" + up.bodyAsText().take(300))
    }

    /**
     * 只等结果下载——也用于断点复原（拿已有的任务编号调这个接口即可，不用重新提交）。
     * 任务没回 usage 时用 [duration]（提交时的时长）兜底记账。
     */
    suspend fun await(
        p: ProviderConfig, modelId: String, taskId: String, resolution: String,
        duration: Int, images: Int = 0,
        timeoutMin: Int = 15, onStatus: (String) -> Unit = {},
    ): Result {
        val model = VideoPick.model(modelId)
        val client = Http.client(proxyOf(p))

        // 按 pollMs 轮询，超过 timeoutMin 分钟报超时
        val deadline = System.currentTimeMillis() + timeoutMin * 60_000L
        var task: Task
        while (true) {
            // The check runs before the sleep, so the last query can finish up to one interval
            // plus request time past the deadline.
            if (System.currentTimeMillis() > deadline)
                throw ApiException(408, "做视频超时（" + timeoutMin + " 分钟还没做完，任务编号 " + taskId + "）")
            // The first query comes only after one full interval, for new and resumed tasks alike.
            delay(pollMs)
            val t = query(client, p, model, taskId)
            // Any status not listed, including null and PENDING, is shown as queued and polling
            // continues.
            when (t.status) {
                "RUNNING" -> onStatus("生成中")
                "SUCCEEDED" -> { task = t; break }
                "UNKNOWN", "CANCELED", "FAILED" ->
                    throw ApiException(200, "生成失败：" + listOfNotNull(t.status, t.error).joinToString(" "))
                else -> onStatus("排队中")
            }
        }
        // Task usage is used when present. If it reports zero images but the caller counted some,
        // the caller's count replaces it. Without task usage, the submitted duration is used, so
        // duration 5 and images 1 give Usage(5.0, 0.0, 1).
        val usage = task.usage?.let { if (it.images == 0 && images > 0) Usage(it.output, it.input, images) else it }
            ?: Usage(duration.toDouble().coerceAtLeast(0.0), images = images)
        // A missing URL is thrown as DownloadFailed rather than a plain error, so the usage of a
        // finished task is not lost.
        val videoUrl = task.url ?: throw DownloadFailed(usage, resolution, "做好了但返回里没有视频地址")

        // 下载失败带着用量上抛，不重新提交
        onStatus("下载中")
        // Cancellation is rethrown untouched so it is not turned into DownloadFailed. The non-2xx
        // DownloadFailed passes through as is, and any other failure is wrapped with the usage.
        val bytes = try {
            val dl = client.get(videoUrl)
            if (dl.status.value !in 200..299) throw DownloadFailed(usage, resolution, "视频下载失败（" + dl.status.value + "）")
            dl.bodyAsBytes()
        } catch (e: CancellationException) {
            throw e
        } catch (e: DownloadFailed) {
            throw e
        } catch (t: Throwable) {
            throw DownloadFailed(usage, resolution, "视频下载失败：" + (t.message ?: t::class.simpleName))
        }
        return Result(bytes, usage, resolution)
    }

    /**
     * A vendor-neutral snapshot of one poll, holding the uppercase status, video URL, usage when
     * reported, and joined error text.
     */
    private class Task(val status: String?, val url: String?, val usage: Usage?, val error: String?)

    private suspend fun query(client: io.ktor.client.HttpClient, p: ProviderConfig, m: VideoModel, taskId: String): Task {
        if (m.vendor == "minimax") {
            val r = client.get(root(p) + "/v2/query/video_generation/" + taskId) {
                header(HttpHeaders.Authorization, "Bearer " + p.apiKey.trim())
            }
            val j = r.minimaxJson()
            val t = j["task"] as? JsonObject
                ?: throw ApiException(200, "查任务没返回 task：" + j.toString().take(300))
            // minimax 状态词统一成千问的写法
            val status = when (t.str("status")) {
                "succeeded" -> "SUCCEEDED"
                "failed" -> "FAILED"
                "cancelled" -> "CANCELED"
                "running" -> "RUNNING"
                "queued" -> "PENDING"
                else -> t.str("status")?.uppercase()
            }
            // Minimax usage takes output seconds from output_seconds, then the task's duration,
            // then 0.0. Input seconds and image count default to zero.
            val usage = (t["usage"] as? JsonObject)?.let { u ->
                val out = u.num("output_seconds") ?: t.num("duration") ?: 0.0
                val image = u.num("input_image_count")?.toInt() ?: 0
                Usage(out, u.num("input_seconds") ?: 0.0, image)
            }
            // Code and message are joined with a space, and this is set only when an error object
            // exists.
            val err = (t["error"] as? JsonObject)?.let { e -> listOfNotNull(e.str("code"), e.str("message")).joinToString(" ") }
            return Task(status, (t["content"] as? JsonObject)?.str("url"), usage, err)
        }
        val r = client.get(root(p) + "/api/v1/tasks/" + taskId) {
            header(HttpHeaders.Authorization, "Bearer " + p.apiKey.trim())
        }
        val d = r.jsonOrThrow()
        val out = d["output"] as? JsonObject
        /**
         * Output comes from output_video_duration, then duration, then 0. Input comes from
         * input_video_duration, otherwise from duration minus output clamped at 0, so duration 8
         * with output 5 gives input 3. Images stay 0, so await substitutes its own count.
         */
        val usage = (d["usage"] as? JsonObject)?.let { u ->
            val outSec = u.num("output_video_duration") ?: u.num("duration") ?: 0.0
            Usage(outSec, u.num("input_video_duration") ?: ((u.num("duration") ?: outSec) - outSec).coerceAtLeast(0.0))
        }
        /**
         * The error text is null when code and message are both absent or blank, so the failure
         * message then shows only the status.
         */
        return Task(
            out?.str("task_status"), out?.str("video_url"), usage,
            listOfNotNull(out?.str("code"), out?.str("message")).joinToString(" ").ifBlank { null },
        )
    }

    /** 请求取消任务，再查一次任务状态返回（查不到为 null）。 */
    suspend fun cancel(p: ProviderConfig, modelId: String, taskId: String): String? {
        val model = VideoPick.model(modelId)
        val client = Http.client(proxyOf(p))
        // The cancel response is read and discarded, and any failure is swallowed. The outcome is
        // judged only by the status query that follows.
        runCatching {
            (if (model.vendor == "minimax") {
                client.delete(root(p) + "/v2/video_generation/" + taskId) {
                    header(HttpHeaders.Authorization, "Bearer " + p.apiKey.trim())
                }
            } else {
                client.post(root(p) + "/api/v1/tasks/" + taskId + "/cancel") {
                    header(HttpHeaders.Authorization, "Bearer " + p.apiKey.trim())
                }
            }).bodyAsText()
        }
        // Returns null when the query throws or the task has no status field.
        return runCatching { query(client, p, model, taskId).status }.getOrNull()
    }

    /** base_url → 站点根（scheme://host[:port]），视频接口自己拼完整路径。 */
    private fun root(p: ProviderConfig): String {
        val u = URI(p.baseUrl.trim())
        return u.scheme + "://" + u.host + (if (u.port > 0) ":" + u.port else "")
    }

    /** 状态码不是 2xx 或返回体不是 JSON 对象时抛 ApiException。 */
    private suspend fun HttpResponse.jsonOrThrow(): JsonObject {
        val text = bodyAsText()
        // The body is read before the status check so that an HTTP error carries the server's
        // text.
        if (status.value !in 200..299) throw ApiException(status.value, text)
        return runCatching { Json.parse(text).jsonObject }.getOrNull()
            ?: throw ApiException(status.value, "返回不是 JSON：" + text.take(200))
    }

    /** minimax 的错误在 base_resp.status_code（非 0 即错）或顶层 error 对象里。 */
    private suspend fun HttpResponse.minimaxJson(): JsonObject {
        val j = jsonOrThrow()
        val base = j["base_resp"] as? JsonObject
        // The code is read as a number, or as numeric text, and truncated. A missing or
        // non-numeric code counts as 0, meaning success.
        val code = (base?.get("status_code") as? JsonPrimitive)?.doubleOrNull?.toInt() ?: 0
        if (code != 0) throw ApiException(status.value,
            base?.str("status_msg") + "（" + code + "）")
        (j["error"] as? kotlinx.serialization.json.JsonObject)?.let { err ->
            throw ApiException(status.value, err.str("message") ?: err.toString())
        }
        return j
    }

    /**
     * Returns null for a missing, non-primitive or non-numeric value, which lets the usage parsers
     * chain fallbacks with ?:.
     */
    private fun JsonObject.num(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull

    companion object {
        /**
         * 千问请求体：提示词和素材放 input，视频参数全放 parameters，水印关。
         */
        fun body(
            m: VideoModel, prompt: String, resolution: String, duration: Int, ratio: String, audio: Boolean, media: List<Media> = emptyList(),
        ) = buildJsonObject {
            put("model", m.id)
            putJsonObject("input") {
                put("prompt", prompt)
                if (media.isNotEmpty())
                    // Each media entry becomes an object whose type is its use string and whose
                    // url is passed as given.
                    putJsonArray("media") { for (v in media) addJsonObject { put("type", v.use); put("url", v.url) } }
            }
            putJsonObject("parameters") {
                // 按尺寸出片的模型用 sizes 把档位翻成像素串，查不到取第一个
                if (m.bySize) put("size", m.sizes[resolution] ?: m.sizes.values.first())
                else { put("resolution", resolution); put("ratio", ratio) }
                // duration can be -1 when generate passed the automatic case through.
                put("duration", duration)
                put("prompt_extend", true)
                put("watermark", false)
                // The audio flag is sent only for models with audioSwitch, and is otherwise
                // dropped.
                if (m.audioSwitch) put("audio", audio)
            }
        }

        /**
         * minimax 的请求体：content 数组混放提示词和素材，分辨率/秒数/比例放顶层。
         */
        fun minimaxBody(
            m: VideoModel, prompt: String, resolution: String, duration: Int, ratio: String,
            media: List<Media> = emptyList(),
        ) = buildJsonObject {
            put("model", m.id)
            putJsonArray("content") {
                // The prompt is always the first content item, ahead of any media.
                addJsonObject { put("type", "text"); put("text", prompt) }
                for (v in media) {
                    // 按用途选字段：参考视频 video_url，参考音频 audio_url，其余 image_url
                    val kind = when (v.use) { "reference_video" -> "video_url"; "reference_audio" -> "audio_url"; else -> "image_url" }
                    addJsonObject {
                        put("type", kind)
                        putJsonObject(kind) { put("url", v.url) }
                        // role keeps the original use string, while type names the URL field
                        // chosen above.
                        put("role", v.use)
                    }
                }
            }
            put("resolution", resolution)
            put("duration", duration)
            // 带首尾帧时比例固定 adaptive；否则比例不在模型支持列表里时兜底
            if (media.any { it.use in VideoMediaUse.frames }) {
                // Frame inputs force adaptive and return early, skipping the ratio fallback below.
                // The watermark flag is still written on both paths.
                put("ratio", "adaptive"); put("aigc_watermark", false); return@buildJsonObject
            }
            // With no media, an unsupported ratio becomes 16:9. With media, an unsupported ratio
            // becomes adaptive, and adaptive passes through. For example, 4:3 missing from ratios
            // gives 16:9 without media and adaptive with it.
            val r = if (media.isEmpty() && ratio !in m.ratios) "16:9"
                      else if (ratio != "adaptive" && ratio !in m.ratios) "adaptive" else ratio
            put("ratio", r); put("aigc_watermark", false)
        }
    }
}
