/*
 * Runs a background loop that syncs with the connected desktop whenever it is kicked, first
 * connects, raises its request time, or has been idle too long. Each run merges peer config, then
 * pages through the main ledger, then pages through each chat that changed since its last
 * completed sync. A per-host Progress with separate push and pull cursors is saved as JSON after
 * every batch, so an interrupted run resumes from there. One Pacer per run sizes batches from
 * timing and network load, and all status goes out by replacing hub.sync.value.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.client.ConnState
import com.ixratix.jixunying.client.Hub
import com.ixratix.jixunying.client.RemoteBackend
import com.ixratix.jixunying.model.ChannelBatch
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.LedgerBatch
import com.ixratix.jixunying.model.PeerConfig
import com.ixratix.jixunying.model.SyncInfo
import com.ixratix.jixunying.model.appJson
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.Serializable

/**
 * 跟已连上的那台电脑静默同步：先换配置，再对主账，再对各聊天的账。
 *
 * 记的是**每一方各自推到哪儿了**（push / pull），两边各走各的。
 * 每台电脑各存一份进度。
 */
class DeviceSyncer(
    private val hub: Hub,
    private val engine: Engine,
    private val phoneName: String,
    private val root: File,
    private val load: () -> NetLoad = ::networkLoad,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val clock: () -> Long = System::currentTimeMillis,
    /** 两批之间最少歇多久。 */
    private val pauseMs: Long = 400L,
) {

    companion object {
        /** 本次会话头一回同步时，游标往回多退这么多。 */
        const val OVERLAP_MS = 15 * 60_000L
        /** 连着的时候，两次同步最多隔这么久。 */
        const val EVERY_MS = 2 * 60_000L
        /**
         * Batch-size bounds for Pacer.limit: chats range 5 to 40 items and the ledger 20 to 200,
         * with the minimum used on metered networks.
         */
        const val CHANNEL_MAX = 40
        const val CHANNEL_MIN = 5
        const val LEDGER_MAX = 200
        const val LEDGER_MIN = 20
        /** 别的应用每秒流量高过它，就先让一让。 */
        const val BUSY_BYTES = 256L * 1024
        /** 让路最多等这么久。 */
        const val MAX_YIELD_MS = 2 * 60_000L
        /** 一批比这更慢，下一批就减半。 */
        const val SLOW_MS = 5_000L
    }

    /** 两端各走各的进度：推到哪儿、收到哪儿，分开记。 */
    @Serializable
    data class Cursor(
        /** 我推给它的走到哪儿了。 */
        val push: Long = 0,
        /** 它推给我的收到哪儿了。 */
        val pull: Long = 0,
        /** 上次同步完时这个聊天的内容时刻。 */
        val seen: Long = 0,
    )

    /** 每台电脑一份。 */
    @Serializable
    data class Progress(
        val ledger: Cursor = Cursor(),
        val channels: Map<String, Cursor> = emptyMap(),
    )

    /**
     * CONFLATED collapses any number of sync-now requests between iterations into one pending
     * signal, and trySend never suspends.
     */
    private val kick = Channel<Unit>(Channel.CONFLATED)

    fun start() {
        hub.setSyncNow { kick.trySend(Unit) }
        scope.launch {
            var wasUp = false
            var lastRun = 0L
            // Starting at -1 keeps the first observed request time from counting as a change,
            // since the range check below needs lastReq ≥ 0.
            var lastReq = -1L
            while (isActive) {
                val rb = hub.remote.value
                val up = rb?.conn?.value is ConnState.Connected
                // 刚连上就马上跑一趟；否则最多等 5 秒，或等人叫。
                val got = withTimeoutOrNull(if (up && !wasUp) 1L else 5_000L) { kick.receive() }
                var run = got != null

                // 电脑那边要求同步的时刻变了，就跑一趟。
                val rq = rb?.store?.state?.value?.syncRequestAt ?: 0L
                if (up) {
                    // Runs only when the time grew past the last recorded one, e.g. 1000 to 1500;
                    // an equal or zero time does not.
                    if (lastReq in 0L until rq) run = true
                    lastReq = rq
                }
                if (up && rb != null) {
                    // lastRun starts at 0, so with a real clock the first connected pass is always
                    // due; after that, EVERY_MS forces a run at least every two minutes.
                    val due = run || !wasUp || clock() - lastRun > EVERY_MS
                    if (due) {
                        // Exceptions are caught so the loop survives; firstThisSession rewinds
                        // cursors only on the first run after a connect.
                        runCatching { runOnce(rb, firstThisSession = !wasUp) }
                            .onFailure { e ->
                                hub.sync.value = hub.sync.value.copy(
                                    running = false, yielding = "",
                                    error = (e.message ?: e.toString()).take(120),
                                )
                            }
                        // Set after failures too, so a failing run is retried on the next kick,
                        // reconnect or EVERY_MS, not on every pass.
                        lastRun = clock()
                    }
                }
                wasUp = up
            }
        }
    }

    private fun file(hostId: String) = File(root, "sync/$hostId.json")

    /**
     * A missing or unreadable file yields all-zero cursors, which means a full sync from the
     * start.
     */
    private fun loadProgress(hostId: String) =
        runCatching { appJson.decodeFromString(Progress.serializer(), file(hostId).readText()) }.getOrElse { Progress() }

    /**
     * Creates the sync directory first; write errors are returned in the Result instead of thrown.
     */
    private fun saveProgress(hostId: String, p: Progress): Result<Unit> =
        runCatching {
            file(hostId).parentFile.mkdirs()
            file(hostId).writeText(appJson.encodeToString(Progress.serializer(), p))
        }

    /**
     * Returns true only after every stage completes; an early stop returns finish's result for the
     * peer's message. back: a cursor of 1,200,000 ms becomes 300,000, and one of 300,000 clamps to
     * 0.
     */
    internal suspend fun runOnce(remote: RemoteBackend, firstThisSession: Boolean = true): Boolean {
        /** 本次会话头一回同步时，游标往回退一段。 */
        fun back(previous: Long): Long =
            if (firstThisSession) (previous - OVERLAP_MS).coerceAtLeast(0) else previous

        hub.sync.value = hub.sync.value.copy(running = true, error = "", yielding = "")
        val hostId = remote.host.hostId
        val peer = "电脑 ${remote.host.hostName.ifBlank { "电脑" }}"
        var cursor = loadProgress(hostId)
        // A fresh Pacer per run means batch size starts back at full scale each run.
        val net = Pacer()

        // 配置：先发空的取回对方的，合并后再发回去。
        val hello = remote.call(Command.SyncConfig(PeerConfig()))
        if (!hello.ok) return finish(hello.message, 0, 0)
        val theirs = appJson.decodeFromString(PeerConfig.serializer(), hello.data)
        engine.alignToPeer(theirs)
        val merged = engine.mergePeerConfig { mine -> ConfigSync.merge(mine, theirs) }
        val sent = remote.call(Command.SyncConfig(merged))
        if (!sent.ok) return finish(sent.message, 0, 0)

        var sentMsgs = 0
        var recvMsgs = 0

        // 主账：推到哪、收到哪，两边各记各的。
        val lg0 = cursor.ledger
        // Only push and pull are used for the ledger; seen stays 0.
        var last = Cursor(push = back(lg0.push), pull = back(lg0.pull))
        // 每批拿多大，由这条链路的样子定——网络慢就自动变小。
        while (true) {
            val n = net.limit(LEDGER_MAX, LEDGER_MIN)
            val sentB = engine.exportLedger(last.push, n)
            val t0 = clock()
            // One call both delivers my batch and asks for up to n entries after my pull position.
            val r = remote.call(Command.SyncLedger(sentB, phoneName, last.pull, n))
            if (!r.ok) return finish(r.message, sentMsgs, recvMsgs)
            val resp = appJson.decodeFromString(LedgerBatch.serializer(), r.data)
            recvMsgs += engine.importLedger(resp, peer)

            // resp.added is what the peer accepted from me, so it counts as sent.
            sentMsgs += resp.added
            last = Cursor(
                push = advance(last.push, sentB.until, sentB.more),
                pull = advance(last.pull, resp.until, resp.more),
            )
            // Saving after each batch lets a broken run resume from here instead of the start.
            cursor = cursor.copy(ledger = last); saveProgress(hostId, cursor)
            if (!sentB.more && !resp.more) break
            // Pacing happens only between batches, never after the last one.
            net.after(clock() - t0)
        }

        // 每个聊天自己的账，只对自上次同步完后有新内容的。
        val chats = (engine.state.conversations + remote.store.state.value.conversations)
            .mapNotNull { c -> engine.syncKeyOf(c)?.let { it to engine.convChangedAt(c) } }
            .groupBy({ it.first }, { it.second }).mapValues { (_, v) -> v.max() }
        for ((chat, contentSentAt) in chats) {
            val limit = cursor.channels[chat]
            // 这个聊天自上次同步完没有新内容。
            if (limit != null && contentSentAt <= limit.seen) continue
            val pos0 = limit ?: Cursor()
            var pos = Cursor(push = back(pos0.push), pull = back(pos0.pull))
            while (true) {
                val n = net.limit(CHANNEL_MAX, CHANNEL_MIN)
                val sentB = engine.exportChannel(chat, pos.push, n)
                val t0 = clock()
                val r = remote.call(Command.SyncChannel(sentB, phoneName, pos.pull, n))
                if (!r.ok) return finish(r.message, sentMsgs, recvMsgs)
                val resp = appJson.decodeFromString(ChannelBatch.serializer(), r.data)
                recvMsgs += engine.importChannel(resp, peer)

                sentMsgs += resp.added
                pos = Cursor(
                    push = advance(pos.push, sentB.until, sentB.more),
                    pull = advance(pos.pull, resp.until, resp.more),
                )
                // 两边都拿全了，才记下同步前的内容时刻。
                val done = !sentB.more && !resp.more
                // seen is written only when both sides finish, so a chat cut off midway is picked
                // up again next run.
                val posN = if (done) pos.copy(seen = contentSentAt) else pos
                pos = posN
                cursor = cursor.copy(channels = cursor.channels + (chat to pos))
                saveProgress(hostId, cursor)
                if (done) break
                net.after(clock() - t0)
            }
        }
        // Sets lastAt and the summary before the summary is sent in SyncDone.
        finish("", sentMsgs, recvMsgs)
        // 告诉电脑这趟完了；发不出去也不要紧。
        runCatching { remote.call(Command.SyncDone(hub.sync.value.summary)) }
        return true
    }

    /** 往前走一步：还有没拿完的却没往前挪，就硬挪一格，免得原地打转。 */
    private fun advance(from: Long, until: Long, more: Boolean): Long =
        if (more && until <= from) from + 1 else maxOf(from, until)

    /**
     * 按网络情况调每批大小：一批慢了就减半，快了就慢慢长回去。
     * 别的应用在大量上网就先让一让；用计量网络就整个放慢。
     */
    private inner class Pacer {
        private var scale = 1.0

        fun limit(max: Int, min: Int): Int {
            if (load().metered) return min
            // E.g. max 200 at scale 0.5 gives 100; at scale 0.05 it gives 10, raised to 20.
            return (max * scale).toInt().coerceIn(min, max)
        }

        suspend fun after(tookMs: Long) {
            // Over SLOW_MS halves the scale, never below 0.05; otherwise it grows by half, never
            // above 1, e.g. 0.25 to 0.375.
            scale = if (tookMs > SLOW_MS) (scale / 2).coerceAtLeast(0.05)
                    else (scale * 1.5).coerceAtMost(1.0)
            // 别的应用流量大时，每 5 秒看一次，最多等 MAX_YIELD_MS。
            var wait = 0L
            var now = load()
            // Rechecks every 5 s for at most 24 waits, holding the scale at its floor meanwhile.
            while (now.otherBytesPerSec > BUSY_BYTES && wait < MAX_YIELD_MS) {
                hub.sync.value = hub.sync.value.copy(
                    yielding = "别的应用正在大量上网（每秒约 ${now.otherBytesPerSec / 1024} KB），先让一让")
                scale = 0.05
                delay(5_000); wait += 5_000
                now = load()
            }
            hub.sync.value = hub.sync.value.copy(yielding = if (now.metered) "用的是手机流量，慢慢传" else "")
            // Metered links wait 5 × pauseMs, 2000 ms by default; otherwise the wait is at least
            // pauseMs or as long as the last batch took.
            delay(if (now.metered) pauseMs * 5 else maxOf(pauseMs, tookMs))
        }
    }

    /**
     * Success means a blank error; only then is lastAt updated, and an error naming an unknown
     * command gets a fixed version message.
     */
    private fun finish(error: String, sentMsgs: Int, recvMsgs: Int): Boolean {
        val msg = error.isBlank()
        val unknown = error.contains("不认识") || error.contains("Unknown", true) || error.contains("unknown", true)
        hub.sync.value = SyncInfo(
            running = false,
            lastAt = if (msg) clock() else hub.sync.value.lastAt,
            summary = if (sentMsgs + recvMsgs == 0) "两边已经一样" else "发过去 $sentMsgs 条、收到 $recvMsgs 条（重复的不算）",
            error = if (msg) "" else if (unknown) "电脑上的 AI集训营 版本太老，不认识两端同步，换新版后自动同步" else error.take(120),
        )
        return msg
    }
}
