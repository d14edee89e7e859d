/*
 * Downloads a batch of image URLs concurrently on the IO dispatcher, and each downloadImage call
 * waits for a permit from gate.
 */
package com.ixratix.jixunying.engine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun Engine.fetchPostImages(
        want: List<String>,
        gate: Semaphore,
        referer: String,
): List<ByteArray> {
    // 每张图各起一个下载，gate 限制同时进行的下载数，全部下完后按原顺序返回。
    return coroutineScope {
        // Because of coroutineScope and awaitAll, one failed download cancels the rest and
        // rethrows; an empty list returns at once.
        want.map { async(Dispatchers.IO) { downloadImage(gate, it, referer) } }.awaitAll()
    }
}
