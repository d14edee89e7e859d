/*
 * Writes bytes into the files directory's open folder and returns the absolute path, or null if
 * any step throws.
 */
package com.ixratix.jixunying

import java.io.File

internal class WriteOpenCopy(
    private val activity: MainActivity,
    private val name: String,
    private val bytes: ByteArray
) {
    operator fun invoke(): String? = runCatching {
        val dir = File(activity.filesDir, "open").apply { mkdirs() }
        // Each of \ / : * ? " < > | becomes _, so a/b.pdf is stored as a_b.pdf.
        val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val file = File(dir, safe)
        file.writeBytes(bytes)
        file.absolutePath
    }.getOrNull()
}
