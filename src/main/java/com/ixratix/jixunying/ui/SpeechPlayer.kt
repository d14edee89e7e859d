/*
 * Reads chat messages aloud by asking the local backend for a speech plan, then synthesizing each
 * chunk while the one before it plays. Requests from read, toggle and onMessages become (id, text)
 * pairs in a queue, and start launches a single coroutine on the controller scope that drains it
 * through readOne. readOne fetches the plan and passes it to speak, which calls synth per chunk.
 * readingId and preparing are Compose state reset by stop, fail and the end of each read, and fail
 * also empties the queue so pending messages are dropped.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixratix.jixunying.client.Backend
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.MsgStatus
import com.ixratix.jixunying.model.Role
import com.ixratix.jixunying.model.SpeechAudio
import com.ixratix.jixunying.model.SpeechPlan
import com.ixratix.jixunying.model.appJson
import java.util.concurrent.CancellationException
import kotlin.io.encoding.Base64
import kotlin.time.TimeSource
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

/**
 * 朗读消息：把文字交给后端分段合成，播当前这段的同时合成下一段。
 *
 * 自动朗读只收刚变成完成状态的 AI 回复；进会话时已有的那批只记下状态，不重读。
 *
 * 读不出来时只弹一条提示。
 */
class SpeechPlayer(private val ctl: AppController) {
    /** 正在读的消息 id；null 表示没在读。 */
    var readingId: String? by mutableStateOf(null)
        private set

    /** 第一段还在合成、尚未出声时为 true。 */
    var preparing: Boolean by mutableStateOf(false)
        internal set

    private var job: Job? = null

    private var watched: String = ""
    /**
     * Last status seen per message id, so auto-read fires only on a transition into DONE.
     */
    private val known = HashMap<String, MsgStatus>()
    private val queue = ArrayDeque<Pair<String, String>>()

    fun isReading(messageId: String): Boolean = readingId == messageId

    /** 在读就停下，不在读就读出来。 */
    fun toggle(messageId: String, text: String) {
        if (readingId == messageId) stop() else read(messageId, text)
    }

    fun read(
        messageId: String,
        text: String,
    ) {
        // Stopping first makes an explicit read replace both the current message and anything
        // auto-queued.
        stop()
        queue.add(messageId to text)
        start()
    }

    fun stop() {
        queue.clear()
        job?.cancel()
        job = null
        readingId = null
        preparing = false
    }

    /**
     * 拿到最新消息时调用：找出刚收齐的 AI 回复放进朗读队列。
     * known 只在会话变了时才清；清空后第一次看到的这批只记下状态不读。
     */
    fun onMessages(
        convId: String,
        messages: List<Message>,
        enabled: Boolean,
    ) {
        if (convId != watched) {
            watched = convId
            known.clear()
        }
        // If the first batch for a conversation is empty, known stays empty and the next batch is
        // again only recorded as a baseline, so nothing in it is read.
        if (known.isEmpty()) {
            // 刚进会话：这批都是旧消息，只记状态不读。
            for (m in messages) known[m.id] = m.status
            return
        }
        for (m in messages) {
            val was = known[m.id]
            known[m.id] = m.status
            if (!enabled) continue
            if (m.role != Role.AI || m.status != MsgStatus.DONE) continue
            // A message is read once: when first seen (was is null) or after any status other than
            // these three, and only in the call where it arrives as DONE.
            if (was == MsgStatus.DONE || was == MsgStatus.ERROR || was == MsgStatus.STOPPED) continue
            val speech = splitThink(m.content).first.trim()
            if (speech.isBlank() || readingId == m.id) continue
            // Guards against queuing the same id twice while it still waits.
            if (queue.any { it.first == m.id }) continue
            queue.add(m.id to speech)
        }
        if (queue.isNotEmpty()) start()
    }

    private fun start() {
        // One drain loop at a time; a running loop picks up newly queued items because it re-reads
        // the queue on every pass.
        if (job?.isActive == true) return
        job =
            ctl.scope.launch {
                while (true) {
                    val next = queue.removeFirstOrNull() ?: break
                    readOne(next.first, next.second)
                }
                readingId = null
                preparing = false
            }
    }

    private suspend fun readOne(
        messageId: String,
        text: String,
    ) {
        if (!ctl.platform.canPlayAudio) {
            fail("这台设备不能放声音，读不出来")
            return
        }
        val local = ctl.hub.local
        readingId = messageId
        preparing = true
        try {
            val r = local.call(Command.SpeakPlan(text = text))
            // plan is null when the call fails, returns no data, or the data does not decode as a
            // SpeechPlan.
            val plan = r.data.takeIf { r.ok }?.let { runCatching { appJson.decodeFromString<SpeechPlan>(it) }.getOrNull() }
            if (plan == null || plan.chunks.isEmpty()) {
                fail(r.message.ifBlank { "这段文字读不出来（引擎没有返回内容）" })
                return
            }
            log("读 $messageId：${plan.label}，${plan.chunks.size} 段 ${plan.chunks.map { it.length }}")
            speak(local, plan)
            log("读完 $messageId")
        } catch (e: CancellationException) {
            log("停了 $messageId")
            throw e
        } catch (t: Throwable) {
            fail("读出来失败了：${t.reason()}")
        } finally {
            if (readingId == messageId) {
                readingId = null
                preparing = false
            }
        }
    }

    private suspend fun speak(
        local: Backend,
        plan: SpeechPlan,
    ) {
        coroutineScope {
            // warm holds synthesis of the following chunk, started before the current one is
            // awaited. With 3 chunks: i=0 starts 0 and 1, plays 0; i=1 reuses 1 and starts 2; i=2
            // reuses 2 and sets warm to null.
            var warm: Deferred<Result<List<ByteArray>>>? = null
            for (i in plan.chunks.indices) {
                val cur = warm ?: async { synth(local, plan, plan.chunks[i]) }
                warm = plan.chunks.getOrNull(i + 1)?.let { nxt -> async { synth(local, plan, nxt) } }
                val got = cur.await()
                // Cleared after the first chunk's result arrives, whether it succeeded or failed.
                if (i == 0) preparing = false
                val ok = got.getOrElse { e ->
                    warm?.cancel()
                    fail("用 ${plan.label.ifBlank { "选中的服务商" }} 读出来失败了：${e.reason()}")
                    // fail has already cleared the queue, so after this return the drain loop
                    // finds nothing and ends.
                    return@coroutineScope
                }
                for (wav in ok) {
                    try {
                        ctl.platform.playWav(wav)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        warm?.cancel()
                        fail("放不出来：${e.reason()}")
                        return@coroutineScope
                    }
                }
            }
        }
    }

    private suspend fun synth(
        local: Backend,
        plan: SpeechPlan,
        text: String,
    ): Result<List<ByteArray>> {
        val t = TimeSource.Monotonic.markNow()
        return try {
            val r =
                local.call(
                    Command.Speak(text, providerId = plan.providerId, modelId = plan.modelId, playNow = true),
                )
            log("合成 ${text.length} 字：${if (r.ok) "成功" else "失败 ${r.message}"}，${t.elapsedNow().inWholeMilliseconds} 毫秒")
            // Failures come back as a Result rather than a throw so speak can report them with the
            // provider label.
            if (!r.ok) return Result.failure(IllegalStateException(r.message.ifBlank { "服务商没有返回音频" }))
            val audio = appJson.decodeFromString<SpeechAudio>(r.data)
            val clips =
                audio.segments
                    .mapNotNull { runCatching { Base64.decode(it) }.getOrNull() }
                    .filter { it.isNotEmpty() }
            if (clips.isEmpty()) Result.failure(IllegalStateException("服务商没有返回音频")) else Result.success(clips)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            log("合成 ${text.length} 字出错：${t::class.simpleName} ${t.message.orEmpty()}")
            Result.failure(t)
        }
    }

    /** 朗读过程日志。 */
    private fun log(text: String) = ctl.platform.log("JxySpeech", text)

    /** 清空队列、复位朗读状态，并弹一条提示。 */
    internal fun fail(text: String) {
        // Also called from inside the drain loop, where clearing the queue stops any further
        // messages.
        log("失败提示：$text")
        queue.clear()
        readingId = null
        preparing = false
        ctl.toast(text)
    }

    /**
     * Uses the message if non-blank, else the class's simple name, else a generic text.
     */
    internal fun Throwable.reason(): String = message?.takeIf { it.isNotBlank() } ?: this::class.simpleName ?: "出错了"
}
