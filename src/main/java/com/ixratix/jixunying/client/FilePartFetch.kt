package com.ixratix.jixunying.client

/**
 * Fetch one part of a file download (→ `<off, <off, bytes>>` under the
 * shared [id]).
 */
internal class FilePartFetch(
    private val off: Long,
    private val backend: RemoteBackend,
    private val id: String,
) {
    /**
     * The offset is returned alongside the backend result so callers can reorder parts.
     */
    suspend operator fun invoke(): Pair<Long, Pair<Long, ByteArray>> = off to backend.part(id, off)
}
