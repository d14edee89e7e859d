/*
 * Uploads one window of part offsets at the same time in the given scope, each part with its own
 * retries, and returns the results in window order.
 */
package com.ixratix.jixunying.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun uploadPartsWindow(scope: CoroutineScope, window: List<Long>, backend: RemoteBackend, uploadId: String, total: Long, bytes: ByteArray): List<Boolean> =
    window.map { off -> scope.async { backend.uploadPart(uploadId, off, bytes, total) } }.map { job -> job.await() }
