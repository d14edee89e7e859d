/*
 * Downloads one post image through postImageJpeg while holding a permit from the shared gate
 * semaphore.
 */
package com.ixratix.jixunying.engine

import kotlinx.coroutines.sync.Semaphore

internal suspend fun Engine.downloadImage(
        gate: Semaphore,
        u: String,
        referer: String,
): ByteArray {
    gate.acquire()
    try {
        return postImageJpeg(u, referer)
    } finally {
        gate.release()
    }
}
