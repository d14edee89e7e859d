/*
 * Turns text into wav audio and wav recordings into text across several HTTP speech services,
 * behind one class. For speech, synthesize runs text through plan, which cleans it and cuts it
 * into segments. Each segment then goes through one, which picks a per-platform request by the
 * platform key. That request posts JSON, checks the reply, reports characters to onBilled and
 * decodes the audio from base64, from hex, from the raw body or from a second download. transcribe
 * dispatches the same way, sending the wav either as a base64 data URI inside a chat message or as
 * a multipart upload, and bills by seconds. The only mutable state is the volatile onBilled
 * callback, and proxyOf chooses the proxy that Http.client uses for each provider.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.SpeechModels
import com.ixratix.jixunying.model.SpeechUnits
import com.ixratix.jixunying.model.Thinking
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.URI
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.jvm.Volatile

/**
 * 说话和听写：各家格式不一样，在这里收拢成一个接口。
 *
 *  - 小米 MiMo：说话和听写都走 chat/completions。
 *  - MiniMax：说话走自己的 t2a_v2，音频是 hex（十六进制字符串）而不是 base64；听写也走自己的接口。
 *  - 智谱：/audio/speech 返回的就是音频；听写走 /audio/transcriptions。
 *  - 千问：走灵积（DashScope），只取网址的协议和主机，再拼灵积的路径。
 *
 * 音频数据固定是 wav。
 */
class Speech(private val proxyOf: (ProviderConfig) -> String) {

    /** 一段念出来的话，和它的音频。 */
    class Spoken(val text: String, val bytes: ByteArray)

    /**
     * 把一段话切成几段，逐段合成。
     *
     * text 默认要洗：正经回答里的 Markdown 不该被念出来。
     * prepared=true 表示外面已经洗过了，这里只去掉首尾空白、按家的上限切开。
     */
    suspend fun synthesize(
        provider: ProviderConfig,
        model: String,
        voice: String,
        speed: Double,
        text: String,
        prepared: Boolean = false,
    ): List<Spoken> {
        /**
         * The support check runs before any cleaning or network work, so an unsupported provider
         * fails with the NO_TTS message.
         */
        if (!SpeechModels.supportsTts(provider)) throw IllegalStateException(NO_TTS)
        val p = Thinking.platformOf(provider)
        /**
         * Uses the same plan that callers can call on its own, so a segment count taken beforehand
         * matches what is actually spoken.
         */
        val segments = plan(provider, text, prepared)
        /**
         * Text that cleans down to nothing fails here, before any request is sent.
         */
        if (segments.isEmpty()) throw IllegalStateException("这段文字里没有能读的内容（都是代码块或 Markdown 记号）")

        /**
         * A blank voice takes the model's default. The per-platform fallbacks further down only
         * apply if that default is also blank.
         */
        val voiceId = voice.ifBlank { SpeechModels.defaultVoice(model) }
        val http = Http.client(proxyOf(provider))
        /**
         * map sends one request per segment, in order. If a later segment throws, the audio from
         * earlier segments is lost, even though those segments were already billed.
         */
        return segments.map { Spoken(it, one(http, provider, p, model, voiceId, speed, it)) }
    }

    /** 这段话分几段念——和真念出来一个算法，展开和朗读的点才数得齐。 */
    fun plan(provider: ProviderConfig, text: String, prepared: Boolean = false): List<String> {
        val platform = Thinking.platformOf(provider)
        val cap = SpeechText.limitOf(platform)
        // With prepared=true, the text is only trimmed and cut at the platform's own cap.
        if (prepared) return SpeechText.split(text.trim(), cap)
        // Otherwise the text is cleaned and the cap becomes the smaller of the platform cap and
        // SpeechText.PART, with SpeechText.FIRST passed as an extra argument.
        return SpeechText.split(SpeechText.clean(text), minOf(cap, SpeechText.PART), SpeechText.FIRST)
    }

    /** 听写。各家格式不一样，收拢在这里。 */
    suspend fun transcribe(provider: ProviderConfig, model: String, wav: ByteArray): String {
        val p = Thinking.platformOf(provider)
        val http = Http.client(proxyOf(provider))
        return when (p) {
            // 智谱按固定时长切开，逐段听写再拼起来
            "zhipu" -> buildString {
                // Each part from splitWav carries its own bytes and seconds. Their texts are
                // joined with no separator, and zhipuAsr bills each part on its own.
                for (part in SpeechText.splitWav(wav, MAX_ZHIPU_SEC)) {
                    append(zhipuAsr(http, provider, model, part.bytes, part.seconds))
                }
            }
            "mimo" -> mimoAsr(http, provider, model, wav)
            "minimax" -> {
                // MiniMax 一段最长 500 秒，超了就不发
                val sec = SpeechText.secondsOf(wav)
                // A recording whose length secondsOf cannot read (null) is not blocked here; it is
                // sent and billed as 0.0 seconds.
                if (sec != null && sec > 500.0) {
                    throw IllegalStateException("这段录音 ${sec.toInt()} 秒，MiniMax 一段最长 500 秒，请分两次听")
                }
                miniMaxAsr(http, provider, model, wav, sec ?: 0.0)
            }
            "qwen" -> throw IllegalStateException(
                "千问还没有接听写：官方写着「HTTP（OpenAI 兼容）」，但 API 参考页打不开，第一期不接",
            )
            else -> throw IllegalStateException(NO_ASR)
        }
    }

    /** 单段合成，按平台分家。 */
    private suspend fun one(
        http: HttpClient, p: ProviderConfig, platform: String, model: String, voice: String, speed: Double, text: String,
    ): ByteArray = when (platform) {
        "mimo" -> mimoTts(http, p, model, voice, text)
        "minimax" -> miniMaxTts(http, p, model, voice, speed, text)
        "zhipu" -> zhipuTts(http, p, model, voice, speed, text)
        "qwen" -> qwenTts(http, p, model, voice, text)
        else -> throw IllegalStateException(NO_TTS)
    }

    /** 听写按录音秒数记账；记账回调出错不影响听写本身。 */
    private fun bill(p: ProviderConfig, model: String, units: Double) {
        // runCatching swallows anything the callback throws, and a null callback does nothing.
        runCatching { onBilled?.invoke(p, model, units, "second") }
    }

    /** 说话按字数记账，字数怎么算由平台决定；记账回调出错不影响说话本身。 */
    private fun billChars(p: ProviderConfig, model: String, text: String) {
        // The char count comes from SpeechUnits.ttsChars for this provider's platform, not from
        // text.length.
        runCatching { onBilled?.invoke(p, model, SpeechUnits.ttsChars(Thinking.platformOf(p), text), "char") }
    }

    /** 记账回调：渠道、模型、数量、口径（"second" 按秒，"char" 按字）。 */
    @Volatile
    var onBilled: ((ProviderConfig, String, Double, String) -> Unit)? = null

    private fun base(p: ProviderConfig) = p.baseUrl.trimEnd('/')

    /** 去掉结尾的 /v1，后面按完整路径拼。 */
    private fun miniMaxRoot(p: ProviderConfig) = base(p).removeSuffix("/v1")

    /** 去掉路径，只留协议、主机和端口——灵积的接口不在带 /v1 的那层底下。 */
    private fun root(p: ProviderConfig): String {
        val url = URI(p.baseUrl.trim())
        return "${url.scheme}://${url.host}${if (url.port > 0) ":${url.port}" else ""}"
    }

    private suspend fun io(response: HttpResponse, what: String): JsonObject {
        // The body is read as text first, so an error body can be passed whole into ApiException.
        val text = response.bodyAsText()
        if (response.status.value !in 200..299) throw ApiException(response.status.value, text)
        // A body that does not parse, or is not a JSON object, is reported with its first 300
        // characters, keeping the HTTP status.
        return runCatching { Json.parse(text).jsonObject }.getOrNull()
            ?: throw ApiException(response.status.value, "$what 返回的不是 JSON：${text.take(300)}")
    }

    /**
     * MiniMax 的错误写在 base_resp 里，HTTP 照样是 200。
     * status_code 1004 当作鉴权失败（401），其余非零都当 400。
     */
    private fun miniMaxError(obj: JsonObject, what: String) {
        // A missing base_resp counts as success, and a missing or non-integer status_code counts
        // as 0.
        val resp = obj["base_resp"] as? JsonObject ?: return
        val code = resp["status_code"]?.jsonPrimitive?.intOrNull ?: 0
        if (code != 0) {
            // Example: status_code 1004 maps to 401, and any other nonzero code maps to 400.
            val status = if (code == 1004) 401 else 400
            throw ApiException(status, "$what：${resp.str("status_msg") ?: ""}（$code）")
        }
    }

    // ——————————— 小米 MiMo ———————————
    private suspend fun mimoTts(http: HttpClient, p: ProviderConfig, model: String, voice: String, text: String): ByteArray {
        val response = http.request {
            method = HttpMethod.Post
            // base keeps any /v1 in the configured URL, so the path is appended to it directly.
            url("${base(p)}/chat/completions")
            header("Authorization", "Bearer ${p.apiKey.trim()}")
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("model", model)
                // The request has two messages: an empty user turn, followed by an assistant turn
                // that holds the text to be spoken.
                putJsonArray("messages") {
                    // user 传空串
                    add(buildJsonObject { put("role", "user"); put("content", "") })
                    // assistant 放要念的字
                    add(buildJsonObject { put("role", "assistant"); put("content", text) })
                }
                putJsonObject("audio") {
                    put("voice", voice.ifBlank { "mimo_default" })
                    put("format", "wav")
                }
            }.toString())
        }
        // Billing follows a valid JSON reply. It comes before the audio is extracted, so a reply
        // without audio is still billed.
        val obj = io(response, "小米读出来")
        billChars(p, model, text)

        // choices[0].message.audio.data ——base64 音频
        val data = ((((obj["choices"] as? JsonArray)?.firstOrNull() as? JsonObject)
            ?.get("message") as? JsonObject)?.get("audio") as? JsonObject)?.str("data")
            ?: throw ApiException(200, "小米读出来没返回音频（choices[0].message.audio.data 取不到）：${obj.toString().take(300)}")

        // 不是 base64 或解出来是空的都报错
        val bytes = runCatching { Base64.getDecoder().decode(data) }.getOrNull()
            ?: throw ApiException(200, "小米返回的音频不是 base64：${data.take(120)}")
        // Valid base64 can still decode to zero bytes, so emptiness is checked separately.
        if (bytes.isEmpty()) throw ApiException(200, "小米返回的音频是空的（base64 解出来 0 字节）")
        return bytes
    }

    // ——————————— MiniMax  ———————————

    /** 音频是十六进制字符串，不是 base64；解不出来或解出来是 0 字节都报错。 */
    private suspend fun miniMaxTts(http: HttpClient, p: ProviderConfig, model: String, voice: String, speed: Double, text: String): ByteArray {
        val response = http.request {
            method = HttpMethod.Post
            url("${miniMaxRoot(p)}/v1/t2a_v2")
            header("Authorization", "Bearer ${p.apiKey.trim()}")
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("model", model)
                put("text", text)
                putJsonObject("voice_setting") {
                    put("voice_id", voice.ifBlank { "male-qn-qingse" })
                    // speed is sent exactly as the caller passed it; no range is enforced here.
                    put("speed", speed)
                }
                putJsonObject("audio_setting") { put("format", "wav") }
            }.toString())
        }
        val obj = io(response, "MiniMax 读出来")
        // Must run after io: this service can report errors inside a 200 response, and io only
        // checks the HTTP status.
        miniMaxError(obj, "MiniMax")
        billChars(p, model, text)

        val hex = (obj["data"] as? JsonObject)?.str("audio")
            ?: throw ApiException(200, "MiniMax 读出来没返回音频（data.audio 取不到）：${obj.toString().take(300)}")
        // A null from hexToBytes means the string was not valid hex.
        val bytes = hexToBytes(hex) ?: throw ApiException(200, "MiniMax 返回的音频不是十六进制：${hex.take(120)}")
        if (bytes.isEmpty()) throw ApiException(200, "MiniMax 返回的音频是空的（十六进制解出来 0 字节）")
        return bytes
    }

    private fun hexToBytes(hex: String): ByteArray? {
        val s = hex.trim()
        // Empty or odd-length input returns null, because every byte needs exactly two digits.
        if (s.isEmpty() || s.length % 2 != 0) return null
        val out = ByteArray(s.length / 2)
        for (i in out.indices) {
            // Character.digit accepts both upper- and lower-case letters and returns -1 for a
            // non-hex character.
            val hi = Character.digit(s[i * 2], 16)
            val lo = Character.digit(s[i * 2 + 1], 16)
            if (hi < 0 || lo < 0) return null
            // For example, "F0" gives hi=15 and lo=0, so (15 shl 4) or 0 = 240. toByte wraps 240
            // to -16; "1a" gives 26.
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }

    // ——————————— 智谱 ———————————
    /** 智谱的返回体本身就是音频。 */
    private suspend fun zhipuTts(http: HttpClient, p: ProviderConfig, model: String, voice: String, speed: Double, text: String): ByteArray {
        val response = http.request {
            method = HttpMethod.Post
            url("${base(p)}/audio/speech")
            header("Authorization", "Bearer ${p.apiKey.trim()}")
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("model", model)
                put("input", text)
                put("voice", voice.ifBlank { "tongtong" })
                put("response_format", "wav")
                put("speed", speed)
            }.toString())
        }
        // The body is read as bytes, because a successful reply is the audio itself.
        val bytes = response.bodyAsBytes()
        // An error body is decoded with the platform's default charset, to use as the message.
        if (response.status.value !in 200..299) throw ApiException(response.status.value, String(bytes))
        if (bytes.isEmpty()) throw ApiException(200, "智谱读出来返回了空内容")
        // 以 { 开头的是 JSON 错误，不是音频
        if (bytes[0] == '{'.code.toByte()) throw ApiException(200, "智谱读出来失败了：${String(bytes).take(300)}")
        // Billed only after the status, emptiness and JSON-prefix checks have all passed.
        billChars(p, model, text)
        return bytes
    }

    // ——————————— 千问（灵积）———————————
    /** 返回里只有音频地址，要再下载一次才拿到音频。 */
    private suspend fun qwenTts(http: HttpClient, p: ProviderConfig, model: String, voice: String, text: String): ByteArray {
        val response = http.request {
            method = HttpMethod.Post
            // root drops the configured path, so this full path hangs directly off the scheme,
            // host and port.
            url("${root(p)}/api/v1/services/aigc/multimodal-generation/generation")
            header("Authorization", "Bearer ${p.apiKey.trim()}")
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("model", model)
                putJsonObject("input") {
                    put("text", text)
                    put("voice", voice.ifBlank { "Cherry" })
                }
            }.toString())
        }
        // 灵积出错时返回里带 code，不能只看 output
        val obj = io(response, "千问读出来")
        val code = obj.str("code")
        // A missing, blank or "0" code counts as success; any other value throws as 400.
        if (!code.isNullOrBlank() && code != "0") {
            throw ApiException(400, "千问读出来失败了：${obj.str("message") ?: ""}（$code）")
        }
        // Billed before the audio URL is read and before the download, so a failed download is
        // still billed.
        billChars(p, model, text)

        val audioUrl = ((obj["output"] as? JsonObject)?.get("audio") as? JsonObject)?.str("url")
            ?: throw ApiException(200, "千问读出来没返回音频地址（output.audio.url 取不到）：${obj.toString().take(300)}")

        // 下载请求本身失败单独报；取消照常往外抛
        val audio = try {
            // The download goes through the same client, and so the same proxy, but without the
            // Authorization header.
            http.request {
                url(audioUrl)
                method = HttpMethod.Get
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown unchanged, so coroutine cancellation is not turned into a
            // download error.
            throw e
        } catch (e: Throwable) {
            // Any other failure of the request itself becomes a SpeechDownloadFailed with status
            // 502.
            throw SpeechDownloadFailed(502, "音频下载失败：${e.message ?: e::class.simpleName}")
        }
        // A non-2xx download keeps that status in SpeechDownloadFailed.
        if (audio.status.value !in 200..299) throw SpeechDownloadFailed(audio.status.value, "音频下载失败")
        val bytes = audio.bodyAsBytes()
        if (bytes.isEmpty()) throw SpeechDownloadFailed(200, "音频下载下来是空的")
        return bytes
    }

    /** 听写没返回文字。 */
    class NothingHeard(val raw: String) : Exception(raw)

    private suspend fun mimoAsr(http: HttpClient, p: ProviderConfig, model: String, wav: ByteArray): String {
        /**
         * The whole recording goes into one base64 data URI in the JSON body. This path does no
         * length check or splitting.
         */
        val dataUri = "data:audio/wav;base64," + Base64.getEncoder().encodeToString(wav)
        val response = http.request {
            method = HttpMethod.Post
            url("${base(p)}/chat/completions")
            header("Authorization", "Bearer ${p.apiKey.trim()}")
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("model", model)
                putJsonArray("messages") {
                    add(buildJsonObject {
                        put("role", "user")
                        putJsonArray("content") {
                            add(buildJsonObject {
                                put("type", "input_audio")
                                putJsonObject("input_audio") { put("data", dataUri) }
                            })
                        }
                    })
                }
            }.toString())
        }
        val obj = io(response, "小米听写")
        /**
         * Billing follows a valid JSON reply, so a reply with blank content is still billed.
         */
        bill(p, model, SpeechText.secondsOf(wav) ?: 0.0) // 按录音秒数记账
        val content = (((obj["choices"] as? JsonArray)?.firstOrNull() as? JsonObject)
            ?.get("message") as? JsonObject)?.str("content")
        /**
         * Blank or missing content throws NothingHeard rather than returning an empty string.
         */
        if (content.isNullOrBlank()) {
            throw NothingHeard("小米听写没返回文字（choices[0].message.content 是空的）：${obj.toString().take(300)}")
        }
        return content
    }

    /** MiniMax 的听写：返回的是 JSON，不是 JSON 就报错。 */
    private suspend fun miniMaxAsr(http: HttpClient, p: ProviderConfig, model: String, wav: ByteArray, sec: Double): String {
        val response = http.request {
            method = HttpMethod.Post
            url("${miniMaxRoot(p)}/v1/speech_to_text")
            header("Authorization", "Bearer ${p.apiKey.trim()}")
            // The multipart body carries its own boundary content type, so no contentType call is
            // made here.
            setBody(audioForm(model, wav))
        }
        val text = response.bodyAsText()
        if (response.status.value !in 200..299) throw ApiException(response.status.value, text)
        // Unlike io, a non-JSON body here is reported with a fixed status of 200.
        val obj = runCatching { Json.parse(text).jsonObject }.getOrNull()
            ?: throw ApiException(200, "MiniMax 听写返回的不是 JSON：${text.take(300)}")
        miniMaxError(obj, "MiniMax")
        bill(p, model, sec)
        // 先按顶层 text 取，没有再看 data.text
        val body = obj.str("text") ?: (obj["data"] as? JsonObject)?.str("text")
        if (body.isNullOrBlank()) {
            throw NothingHeard("MiniMax 听写返回里没找到文字（现在按 text 取，整个返回是：${text.take(300)}）")
        }
        return body
    }

    /**
     * Gets one part from transcribe's split, along with its seconds for billing.
     */
    private suspend fun zhipuAsr(http: HttpClient, p: ProviderConfig, model: String, wav: ByteArray, sec: Double): String {
        val response = http.request {
            method = HttpMethod.Post
            url("${base(p)}/audio/transcriptions")
            header("Authorization", "Bearer ${p.apiKey.trim()}")
            setBody(audioForm(model, wav))
        }
        val text = response.bodyAsText()
        if (response.status.value !in 200..299) throw ApiException(response.status.value, text)
        val obj = runCatching { Json.parse(text).jsonObject }.getOrNull()
            ?: throw ApiException(200, "智谱听写返回的不是 JSON：${text.take(300)}")
        // A 2xx reply can still carry an "error" object, which is checked before billing.
        val err = obj["error"] as? JsonObject
        if (err != null) {
            // The message is cut to 300 characters, and the code is appended in parentheses only
            // when it is present.
            throw ApiException(400, "智谱听写失败了：${(err.str("message") ?: "").take(300)}${err.str("code")?.let { "（$it）" } ?: ""}")
        }
        bill(p, model, sec)
        // Returns only non-blank text. Otherwise control falls through to NothingHeard, after the
        // part has already been billed.
        obj.str("text")?.let { if (it.isNotBlank()) return it }
        throw NothingHeard("智谱听写没返回文字：${text.take(300)}")
    }

    /**
     * Builds a multipart form with two fields: the model name, and the wav bytes sent as audio/wav
     * under fileName.
     */
    private fun audioForm(model: String, wav: ByteArray, fileName: String = "audio.wav") = MultiPartFormDataContent(formData {
        append("model", model)
        append("file", wav, Headers.build {
            append(HttpHeaders.ContentType, "audio/wav")
            append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
        })
    })

    /**
     * Constants shared by the dispatch branches and their error messages.
     */
    companion object {
        /** 智谱听写一段最长送多少秒，长录音按这个切开。 */
        const val MAX_ZHIPU_SEC = 25.0

        // Used by transcribe for any platform key not matched in its when.
        const val NO_ASR = "这家还没有接听写（现在支持：小米 mimo、MiniMax、智谱）"

        // Used by synthesize and one for providers or platform keys without speech support.
        const val NO_TTS = "这家还没有接读出来（现在支持：小米 mimo、MiniMax、智谱、千问）"

        /** 录音里没有声音时给用户看的话。 */
        const val SILENT_RECORDING = "没录到声音：麦克风可能没开、被静音、被系统的隐私设置挡住了，或者离得太远。这次没有发给服务商（不花钱）。"
    }
}
