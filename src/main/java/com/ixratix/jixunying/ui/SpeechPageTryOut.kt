/*
 * Sends Speak to the local engine and parses the reply as SpeechAudio JSON. It then Base64-decodes
 * the first segment and plays it, reporting success or failure through result.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableState

import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.SpeechAudio
import com.ixratix.jixunying.model.appJson

import java.util.concurrent.CancellationException

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/** 发音页「试一试」：让本地引擎读一句测试语并播放，把结果写入 result。 */
@OptIn(ExperimentalEncodingApi::class)
suspend fun speechPageTryOut(
    ctl: AppController,
    platform: Platform,
    testing: MutableState<Boolean>,
    result: MutableState<Pair<Boolean, String>?>,
) {
    val e = ctl.hub.local
    val res = e.call(Command.Speak("你好，我是 AI集训营。"))
    // A decode failure counts the same as a non-ok reply: it yields null and leads to the failure
    // branch.
    val audio = if (res.ok) runCatching { appJson.decodeFromString(SpeechAudio.serializer(), res.data) }.getOrNull() else null
    val wav = audio?.segments?.firstOrNull()?.let { runCatching { Base64.decode(it) }.getOrNull() }
    if (audio == null || wav == null) {
        testing.value = false
        // If the reply message is blank, a fixed fallback text is shown instead.
        result.value = false to res.message.ifBlank { "没读出来（引擎没有返回音频）" }
        return
    }
    try {
        platform.playWav(wav)
        result.value = true to "已经读出来了（${audio.label}）"
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Throwable) {
        result.value = false to "放不出来：${e.message ?: e::class.simpleName}"
    } finally {
        testing.value = false
    }
}
