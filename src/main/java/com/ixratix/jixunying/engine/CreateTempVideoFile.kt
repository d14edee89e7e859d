/*
 * Creates an empty .mp4 temp file on the IO dispatcher, because file creation blocks.
 */
package com.ixratix.jixunying.engine

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Engine.createTempVideoFile(): File = withContext(Dispatchers.IO) {
    File.createTempFile("jxy-video-", ".mp4")
}
