/*
 * Runs a background loop that every 3 seconds sends this device's memories to the connected
 * remote, takes back the merged bundle and passes it to the local engine. tick performs one round;
 * each start call launches its own loop on scope. A thrown failure only sets lastError and the
 * loop carries on after the delay.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.client.ConnState
import com.ixratix.jixunying.client.Hub
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.MemoryBundle
import com.ixratix.jixunying.model.appJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * AI 记忆的跨设备同步：周期性地把本地记忆发给已连接的远程合并，
 * 再把合并结果写回本地。两端记忆一致时跳过。
 */
class MemorySyncer(
    private val hub: Hub,
    private val engine: Engine,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /** 最近一次同步失败的原因，成功后清空。 */
    @Volatile
    var lastError: String = ""
        private set

    /** 每 3 秒同步一轮。 */
    fun start() { scope.launch {
        while (isActive) {
            try {
                tick()
            } catch (exception: Throwable) {
                lastError = exception.message ?: exception.toString()
            }
            delay(3_000)
        }
    } }

    /**
     * 跑一轮：
     *   1. 远程未连接或两端记忆一致（[MemorySync.same]）就跳过；
     *   2. 把本地记忆发给远程合并，拿回结果；
     *   3. 用合并结果同步本地。
     */
    internal suspend fun tick() {
        val remote = hub.remote.value ?: return
        if (remote.conn.value !is ConnState.Connected) return
        val remoteState = remote.store.state.value
        val localState = engine.state
        val local = MemoryBundle(localState.memories, localState.memoryDeleted)
        val localCurrent = MemoryBundle(remoteState.memories, remoteState.memoryDeleted)
        // Only ids and timestamps are compared, against the remote store's cached state, so a
        // text-only difference with equal updatedAt does not trigger a sync.
        if (MemorySync.same(local, localCurrent)) return

        val result = remote.call(Command.SyncMemories(local))
        if (!result.ok) {
            lastError = result.message
            return
        }
        val merged = appJson.decodeFromString(MemoryBundle.serializer(), result.data)

        engine.call(Command.SyncMemories(merged))
        lastError = ""
    }
}
