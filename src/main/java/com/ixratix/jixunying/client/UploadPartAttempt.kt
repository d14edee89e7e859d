/*
 * Sends one upload part at offset off through the backend and returns the backend's Boolean
 * result.
 */
package com.ixratix.jixunying.client

internal class UploadPartAttempt(
    private val off: Long,
    private val backend: RemoteBackend,
    private val uploadId: String,
    private val total: Long,
    private val bytes: ByteArray,
) {
    suspend operator fun invoke(): Boolean = backend.sendUploadPart(uploadId, total, bytes, off)
}
