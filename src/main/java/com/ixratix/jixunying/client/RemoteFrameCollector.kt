/*
 * Receives each inbound wire frame, stamps the backend's last-heard times, routes the frame by its
 * kind, then refreshes backend state once.
 */
package com.ixratix.jixunying.client

import com.ixratix.jixunying.model.WireFrame
import com.ixratix.jixunying.ui.nowMillis
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

/** Dispatches inbound wire frames. */
internal class RemoteFrameCollector(private val backend: RemoteBackend) : FlowCollector<WireFrame> {
    override suspend fun emit(value: WireFrame) {
        with(backend) {
            // Both timestamps update for every frame, including Hello and Req, before any
            // dispatch.
            lastHostFrame = clock.markNow(); lastHeardAt = nowMillis()
            when (value) {
                is WireFrame.Hello -> Unit
                is WireFrame.Res -> lock.withLock { pending.remove(value.reqId) }?.complete(value.result)
                is WireFrame.Part -> lock.withLock { partSinks[value.reqId] }?.invoke(value.content, value.reasoning)
                is WireFrame.Evt -> { store.apply(value.event); refreshState(); return }     // already refreshed
                is WireFrame.Req -> Unit
                is WireFrame.Revoked -> revoked.value = true
            }
            // Evt returns early after its own refreshState, so this runs for every other frame
            // kind.
            refreshState()
        }
    }
}
