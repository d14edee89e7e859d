/*
 * Runs the phone's side of a link to a paired computer through WebSocket relay brokers, sealing
 * every frame with the device key. The init block starts two loops. connectLoop tries host.brokers
 * in order, and each session sends a sealed pair request or Hello, then passes opened frames to
 * RemoteFrameCollector until the socket ends. Every request goes through callStreaming, which
 * registers a deferred reply in pending under lock before sending; the end of a session fails all
 * pending calls. Files move in FILE_PART pieces, in windows of 4 or 1 depending on the host's app
 * version.
 */
package com.ixratix.jixunying.client

import com.ixratix.jixunying.model.Attachment
import com.ixratix.jixunying.model.CheckMessage
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.CommandResult
import com.ixratix.jixunying.model.Event
import com.ixratix.jixunying.model.FileRead
import com.ixratix.jixunying.model.HostFeatures
import com.ixratix.jixunying.model.PairReply
import com.ixratix.jixunying.model.PairRequest
import com.ixratix.jixunying.model.UploadDone
import com.ixratix.jixunying.model.UploadPart
import com.ixratix.jixunying.model.WireFrame
import com.ixratix.jixunying.model.appJson
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.websocket.Frame
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.encoding.Base64
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** 文件传输分片大小（字节）。 */
private const val FILE_PART = 512 * 1024

/** 按点分段比较版本号：a >= b 返回 true；a 的各段只取前导数字，取不到则返回 false。 */
fun versionAtLeast(a: String, b: String): Boolean {
    // Each segment of a keeps only its leading digits, so "1.20-beta" gives [1, 20]; a segment
    // with no leading digit, such as "v1", makes the whole check false.
    val r = a.trim().split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: return false }
    // b is parsed strictly with toInt, unlike a, so it must be plain digits per segment.
    val l = b.split('.').map { it.toInt() }
    // A missing segment counts as 0, so "1.2" against "1.2.0" is equal; the first differing
    // segment decides, so "1.3" against "1.20" is false because 3 < 20.
    for (i in 0 until maxOf(r.size, l.size)) {
        val x = r.getOrElse(i) { 0 }; val y = l.getOrElse(i) { 0 }
        if (x != y) return x > y
    }
    return true
}

/**
 * 连着的电脑：经中转服务器（[PairedHost.brokers]，按顺序试，见 [Relay]）来回走加密的 [WireFrame]。
 *
 * 配对时手机先发 [PairRequest]（带它新起的设备钥匙，用配对码里的密码加密），电脑回 [PairReply]；
 * 之后手机发 Hello，Req→Part…→Res 一问一答，电脑把状态和消息变化用 Evt 推过来。
 */
class RemoteBackend(
    host: PairedHost,
    private val deviceName: String,
    /** 还没配对时：电脑配对码里的密码，先发配对请求。 */
    pairWith: String? = null,
    /** 叫本机马上跟电脑同步一趟。 */
    private val syncNow: () -> Unit = {},
) : Backend {
    // Volatile because the socket coroutine and keepAlive read it while paired clears it; while it
    // is non-null, every opened frame is read as a PairReply.
    @Volatile private var pairWith = pairWith
    // Replaced by a copy once the host accepts pairing and sends its name.
    var host = host
        private set
    // SupervisorJob keeps a failed child, such as one stuck-message check, from cancelling the
    // connect loop; close cancels everything here.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val http = HttpClient(OkHttp) { install(WebSockets) }
    override val store = Store()
    val conn = MutableStateFlow<ConnState>(ConnState.Connecting)
    override val isConnectedFlow: Flow<Boolean> = conn.map { it is ConnState.Connected }
    // File id to fraction 0..1; fileBytes removes the entry when it ends, whether it succeeds or
    // fails.
    override val downloads = MutableStateFlow<Map<String, Float>>(emptyMap())
    /** 正在传给电脑的文件：文件名 → 进度 0~1。 */
    val uploads = MutableStateFlow<Map<String, Float>>(emptyMap())
    /** 电脑取消了这台手机的配对：不再重连。 */
    internal val revoked = MutableStateFlow(false)

    // Guards pending and partSinks, both keyed by request id: callStreaming adds and removes
    // entries, and the end of a session fails and clears them all.
    internal val lock = Mutex()
    internal val pending = HashMap<Long, CompletableDeferred<CommandResult>>()
    internal val partSinks = HashMap<Long, (String, String) -> Unit>()
    internal val clock = TimeSource.Monotonic
    // keepAlive measures host silence from this mark against KEEP_ALIVE and DEAD_AFTER.
    internal var lastHostFrame = clock.markNow()
    /** 上次听到电脑的时刻（毫秒）。 */
    internal var lastHeardAt = 0L
    // Request ids start at 1, one per call, unique for the life of this backend.
    private val ids = AtomicLong()
    // Non-null only between the subscribe and the end of that socket; sendFrame throws while it is
    // null.
    @Volatile private var session: DefaultClientWebSocketSession? = null
    // Shared across every watchStuck pass, so its timers survive reconnects.
    private val stuck = StuckWatch()

    init {
        scope.launch { connectLoop() }
        scope.launch { watchStuck() }
    }

    // Loops until revoked: one pass tries each broker once, and a pass with no lasting session
    // ends in Failed and a RETRY_MS pause.
    private suspend fun connectLoop() {
        while (!revoked.value) {
            // Kept if no broker accepts a connection in this pass.
            var why = "连不上中转服务器：看看网络，或在设置里换一个"
            for (b in host.brokers) {
                // Compared with lastHeardAt: if the host spoke after this attempt began, the link
                // worked and then dropped; otherwise the host stayed silent.
                val t0 = System.currentTimeMillis()
                try {
                    session(b)
                } catch (e: Throwable) {
                    // Only a cancel of this backend ends the loop; a dropped link is retried.
                    currentCoroutineContext().ensureActive()
                    // The exception text is used only when the broker itself failed; once brokerUp
                    // is set, the check below picks the message.
                    if (!brokerUp) why = "连不上中转服务器（${e.message ?: e::class.simpleName}）"
                }
                if (revoked.value) return
                // Example: broker accepted at t0=1000 and the host was last heard at 1500, so the
                // link dropped; if it was last heard at 900, the host never answered.
                if (brokerUp) why = if (lastHeardAt >= t0) "和电脑的连接断了" else "电脑没回话：电脑要开着、能上网"
            }
            // Failed is kept while retrying, so a watcher can tell a lasting failure from a blip.
            conn.value = ConnState.Failed(why)
            // Failed is set only after every broker in the list has been tried.
            delay(RETRY_MS)
        }
    }

    /** 这一趟连上了中转服务器。 */
    @Volatile private var brokerUp = false

    private suspend fun session(broker: String) {
        // Reset per broker, so connectLoop judges only this attempt.
        brokerUp = false
        http.webSocket(broker, request = { header(HttpHeaders.SecWebSocketProtocol, "mqtt") }) {
            // A fresh random client id on each attempt.
            send(Frame.Binary(true, Relay.connect("jxy-" + UUID.randomUUID().toString().take(12), 60)))
            // A non-binary first frame throws here and ends up in connectLoop's catch as a broker
            // failure.
            val ack = (incoming.receive() as Frame.Binary).data
            // The first reply must be type 2 with zero at index 3, or the attempt counts as
            // refused.
            if (Relay.type(ack) != 2 || ack[3].toInt() != 0) error("中转服务器不让连")
            send(Frame.Binary(true, Relay.subscribe(1, Relay.deviceTopic(host.hostId, host.deviceId))))
            // Set only after the subscribe is sent, so any error before this counts against the
            // broker rather than the host.
            brokerUp = true
            session = this
            // Child of the socket block, so it cannot outlive this session.
            val alive = launch { keepAlive(this@webSocket) }
            try {
                // Read once: the first frame is either Hello or the sealed PairRequest, never
                // both.
                val p = pairWith
                if (p == null) sendFrame(WireFrame.Hello(deviceName))
                else send(Frame.Binary(true, Relay.publish(Relay.pairTopic(host.hostId, host.deviceId), Relay.seal(p,
                    appJson.encodeToString(PairRequest.serializer(), PairRequest(host.deviceId, deviceName, host.deviceKey, System.currentTimeMillis())).toByteArray()))))
                val collector = RemoteFrameCollector(this@RemoteBackend)
                for (f in incoming) {
                    // Frames that are not binary or do not parse as a publish are skipped.
                    val (_, box) = (f as? Frame.Binary)?.data?.let(Relay::parsePublish) ?: continue
                    // A frame that will not open with the device key is dropped without ending the
                    // session.
                    val text = Relay.open(host.deviceKey, box)?.decodeToString() ?: continue
                    // pairWith is read again per frame, so after paired clears it the next frames
                    // decode as WireFrame; a WireFrame that fails to decode is dropped.
                    if (pairWith != null) paired(appJson.decodeFromString(PairReply.serializer(), text))
                    else runCatching { appJson.decodeFromString(WireFrame.serializer(), text) }.getOrNull()?.let { collector.emit(it) }
                }
            } finally {
                alive.cancel()
                session = null
                // NonCancellable, so waiting callers are still failed when the socket ends through
                // cancellation.
                withContext(NonCancellable) {
                    lock.withLock {
                        pending.values.forEach { it.completeExceptionally(IllegalStateException("和电脑的连接断了")) }
                        pending.clear(); partSinks.clear()
                    }
                }
            }
        }
    }

    /** 电脑对配对请求的回话：认了就记下电脑的名字、打招呼；不认就到此为止。 */
    private suspend fun paired(reply: PairReply) {
        // A refusal sets revoked, which stops connectLoop after this session is cancelled.
        if (!reply.ok) {
            revoked.value = true
            conn.value = ConnState.Failed(reply.message.ifBlank { "电脑没认这个配对码：在电脑上换一个再试" })
            session?.cancel()
            return
        }
        // Cleared before Hello, so the frames that follow decode as WireFrame and keepAlive may
        // probe.
        pairWith = null
        if (reply.hostName.isNotBlank()) host = host.copy(hostName = reply.hostName)
        sendFrame(WireFrame.Hello(deviceName))
    }

    /** 给中转服务器报平安；电脑一阵子没声音就问一声，太久没声音就当断了，重连。 */
    private suspend fun keepAlive(s: DefaultClientWebSocketSession) {
        // Marks the session start, so silence from a previous session does not count against this
        // one.
        val since = clock.markNow()
        while (true) {
            delay(KEEP_ALIVE)
            s.send(Frame.Binary(true, Relay.PING))
            // Example: session 20 s old, host last heard 60 s ago, so quiet is 20 s: not dead, but
            // a probe goes out.
            val quiet = minOf(lastHostFrame.elapsedNow(), since.elapsedNow())
            // Cancelling the socket ends session, and connectLoop moves to the next broker.
            if (quiet > DEAD_AFTER) { s.cancel(); return }
            // After 15 s of silence, a Hello without wantState asks the host to answer.
            if (quiet >= KEEP_ALIVE && pairWith == null) sendFrame(WireFrame.Hello(deviceName, wantState = false))
        }
    }

    /** 跑着的消息好久没动静，就请电脑看一眼。 */
    private suspend fun watchStuck() {
        while (true) {
            delay(5_000)
            // While disconnected, due is not called, so no probes are counted then.
            if (conn.value !is ConnState.Connected) continue
            for ((cid, mid) in stuck.due(store.messages.value, System.currentTimeMillis())) {
                // Each check runs in its own coroutine, and runCatching keeps a failed check from
                // reaching the scope.
                scope.launch { runCatching { StartMessageCheck(this@RemoteBackend, cid, mid)() } }
            }
        }
    }

    /** 每收到电脑的一帧之后：听到了就是连上了；被取消配对就断开。 */
    internal fun refreshState() {
        // Revocation wins over a live session: the state becomes Failed and the socket is
        // cancelled.
        if (revoked.value) {
            conn.value = ConnState.Failed("电脑取消了这台手机的配对")
            session?.cancel()
        } else if (session != null) conn.value = ConnState.Connected
    }

    private suspend fun sendFrame(f: WireFrame) {
        val s = session ?: error("电脑没连上")
        // Sealed with the device key and published on the host topic for this device.
        val box = Relay.seal(host.deviceKey, appJson.encodeToString(WireFrame.serializer(), f).toByteArray())
        s.send(Frame.Binary(true, Relay.publish(Relay.hostTopic(host.hostId, host.deviceId), box)))
    }

    override suspend fun call(c: Command): CommandResult = callStreaming(c, null)

    /** 发一条指令，电脑边做边用 Part 推回正文/思考（交给 [onText]），最后回结果。 */
    suspend fun callStreaming(c: Command, onText: ((String, String) -> Unit)?): CommandResult {
        // Waits up to 20 s for Connected and returns a failed result instead of throwing.
        withTimeoutOrNull(CONNECT_WAIT_MS) { conn.first { it is ConnState.Connected } }
            ?: return CommandResult(false, "电脑没连上")
        val id = ids.incrementAndGet()
        val d = CompletableDeferred<CommandResult>()
        // Registered before sending, so a fast reply already finds its deferred.
        lock.withLock { pending[id] = d; if (onText != null) partSinks[id] = onText }
        return try {
            sendFrame(WireFrame.Req(id, c))
            AwaitReply(d).invoke()
        } catch (e: CancellationException) {
            // Rethrown so the caller's own cancellation is not turned into a failed result.
            throw e
        } catch (e: Throwable) {
            CommandResult(false, e.message ?: "电脑没回话")
        } finally {
            // NonCancellable, so the entries are removed even when the caller is cancelled.
            withContext(NonCancellable) { lock.withLock { pending.remove(id); partSinks.remove(id) } }
        }
    }

    /** 重连后把取过的对话重新取一遍。 */
    override suspend fun remoteResync() {
        // Runs one conversation at a time, and only for conversations already loaded in store.
        for (cid in store.messages.value.keys) LoadMessagesCall(this, cid)()
    }

    /** 请电脑把整份状态重推一遍，之后的变化接着推。 */
    suspend fun resubscribeStore() {
        runCatching { sendFrame(WireFrame.Hello(deviceName)) }
    }

    /** 等电脑的状态到手，再叫本机跟电脑同步一趟。 */
    suspend fun syncFromHost() {
        // Waits up to 20 s for ready to turn true, else throws before syncNow runs.
        withTimeoutOrNull(CONNECT_WAIT_MS) { ready.first { it } } ?: error("电脑没把数据发过来")
        syncNow()
    }

    /** 电脑够新才一次并发传几段，老的一段一段来。 */
    private fun window(): Int = if (versionAtLeast(store.state.value.appVersion, PARALLEL_SINCE)) 4 else 1

    override suspend fun fileBytes(id: String): ByteArray? = try {
        // The first part also tells the file's total length.
        val (total, first) = part(id, 0)
        val out = ByteArray(total.toInt())
        first.copyInto(out)
        var got = first.size.toLong()
        // maxOf(total, 1) keeps an empty file at 0/1 = 0 instead of 0/0.
        downloads.update { it + (id to got.toFloat() / maxOf(total, 1)) }
        coroutineScope {
            // Example: total 1,572,864 bytes gives offsets 524,288 and 1,048,576, one window when
            // the window is 4, or two windows when it is 1.
            for (w in (FILE_PART.toLong() until total step FILE_PART.toLong()).chunked(window())) {
                // Each part's bytes are copied to its own offset, so the order in which parts
                // arrive does not matter.
                for ((off, p) in FilePartsWindow(w, this@RemoteBackend, id)(this)) {
                    p.second.copyInto(out, off.toInt())
                    got += p.second.size
                }
                downloads.update { it + (id to got.toFloat() / total) }
            }
        }
        out
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Any failed part makes the whole download null.
        null
    } finally {
        downloads.update { it - id }
    }

    /** 取一段：回（文件总长，这一段）。 */
    internal suspend fun part(id: String, off: Long): Pair<Long, ByteArray> {
        // The reply's message holds the total length as text, and its data holds the part in
        // Base64.
        val r = call(FileRead(id, off, FILE_PART))
        if (!r.ok) error(r.message.ifBlank { "电脑没给这个文件" })
        return r.message.toLong() to Base64.decode(r.data)
    }

    override suspend fun upload(name: String, mime: String, bytes: ByteArray): Attachment? {
        val uploadId = UUID.randomUUID().toString()
        val total = bytes.size.toLong()
        // An empty file still goes out as one empty part.
        val offs = (0L until total step FILE_PART.toLong()).toList().ifEmpty { listOf(0L) }
        uploads.update { it + (name to 0f) }
        try {
            var sent = 0
            coroutineScope {
                for (w in offs.chunked(window())) {
                    // One failed part ends the loop early, leaving sent short of offs.size.
                    if (!uploadPartsWindow(this, w, this@RemoteBackend, uploadId, total, bytes).all { it }) return@coroutineScope
                    sent += w.size
                    uploads.update { it + (name to sent.toFloat() / offs.size) }
                }
            }
            // A partial upload never sends UploadDone.
            if (sent < offs.size) return null
            val r = call(UploadDone(uploadId, name, mime))
            if (!r.ok) { store.notices.tryEmit(Event.Notice("「$name」：${r.message}", true)); return null }
            // On success, the reply's data holds the Attachment as JSON.
            return appJson.decodeFromString(Attachment.serializer(), r.data)
        } finally {
            uploads.update { it - name }
        }
    }

    /** 传一段，没成再试，最多三回。 */
    internal suspend fun uploadPart(uploadId: String, off: Long, bytes: ByteArray, total: Long): Boolean {
        // Stops at the first success and returns false after three failed attempts.
        repeat(3) { if (UploadPartAttempt(off, this, uploadId, total, bytes)()) return true }
        return false
    }

    internal suspend fun sendUploadPart(uploadId: String, total: Long, bytes: ByteArray, off: Long): Boolean {
        // The last part is clamped: with total 1,200,000 and off 1,048,576, end is 1,200,000,
        // which gives 151,424 bytes.
        val end = minOf(total, off + FILE_PART).toInt()
        return call(UploadPart(uploadId, off, total, Base64.encode(bytes, off.toInt(), end))).ok
    }

    /** 请电脑看看这条消息（没在跑就收尾再推回来）；电脑不会的话就把这个对话整个重新取。 */
    internal suspend fun checkMessage(cid: String, mid: String) {
        // A host without MESSAGE_CHECK gets the whole conversation reloaded instead.
        if (HostFeatures.MESSAGE_CHECK in store.state.value.features) call(CheckMessage(cid, mid))
        else LoadMessagesCall(this, cid)()
    }

    fun close() {
        scope.cancel()
        http.close()
    }

    private companion object {
        const val RETRY_MS = 3_000L
        const val CONNECT_WAIT_MS = 20_000L
        /**
         * Both keepAlive's ping interval and the silence after which it sends a Hello probe.
         */
        val KEEP_ALIVE = 15.seconds
        /**
         * Three keep-alive intervals of silence end the session.
         */
        val DEAD_AFTER = 45.seconds
        /** 从这版起电脑一次收得下几段并发。 */
        const val PARALLEL_SINCE = "1.20"
    }
}
