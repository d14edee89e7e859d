/*
 * Saves bytes under a sanitized name in the cache's video folder and returns the absolute path, or
 * null if any step throws. It also deletes other files there older than three days.
 */
package com.ixratix.jixunying

import java.io.File

internal class WriteCacheFile(
    private val activity: MainActivity,
    private val name: String,
    private val bytes: ByteArray
) {
    operator fun invoke(): String? = runCatching {
        val dir = File(activity.cacheDir, "video").apply { mkdirs() }
        val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val file = File(dir, safe)
        // An existing file with the same length is kept as is and not rewritten.
        if (!file.exists() || file.length() != bytes.size.toLong()) {
            file.writeBytes(bytes)
        }
        // 3·24·60·60·1000 = 259,200,000 ms, three days before now.
        val cutoff = System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000
        dir.listFiles()?.filter { it.isFile && it != file && it.lastModified() < cutoff }
            ?.forEach { it.delete() }
        file.absolutePath
    }.getOrNull()
}
