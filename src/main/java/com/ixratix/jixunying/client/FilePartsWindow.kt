package com.ixratix.jixunying.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Fetch one window of file parts (→ `<off, <off, bytes>>` per part under the
 * shared [id]) concurrently, awaiting them in order.
 */
internal class FilePartsWindow(
    private val window: List<Long>,
    private val backend: RemoteBackend,
    private val id: String,
) {
    /**
     * Every part is started before any await, so fetches overlap; results keep window order, and a
     * failed part rethrows when its await is reached.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Pair<Long, Pair<Long, ByteArray>>> =
        window.map { off -> scope.async { FilePartFetch(off, backend, id)() } }.map { it.await() }
}
