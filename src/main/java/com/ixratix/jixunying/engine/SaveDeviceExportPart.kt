/*
 * Writes an uploaded chunk into a part file at its offset and, on the last chunk, renames it into
 * dir under name; returns an error text or null.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Command
import java.io.File

/**
 * 手机分段发来的导出包：按 offset 续写到 part，最后一段改名为 name 落盘。
 * 出错返回原因，成功返回 null。
 */
internal fun saveDeviceExportPart(
    dir: File,
    c: Command.SaveDeviceExportPart,
    part: File,
    bytes: ByteArray,
    name: String,
    root: File,
): String? {
    val fresh = !dir.exists()
    dir.mkdirs()
    // At offset 0, a longer leftover part is deleted so its stale tail bytes don't survive.
    if (c.offset == 0L && part.length() > bytes.size) part.delete()
    // For example, offset 200 with only 100 bytes stored means a gap.
    if (c.offset > part.length()) return "中间缺了一段，从头再发"
    java.io.RandomAccessFile(part, "rw").use { raf ->
        raf.seek(c.offset)
        raf.write(bytes)
    }
    if (c.last) {
        val dest = File(dir, name)
        dest.delete()
        if (!part.renameTo(dest)) return "存不下来"
    }
    if (fresh) {
        // 新建了目录时，root 下只留最新的三十个目录，旧的删掉
        root.listFiles()?.filter { it.isDirectory }
            ?.sortedByDescending { it.lastModified() }
            ?.drop(30)?.forEach { it.deleteRecursively() }
    }
    return null
}
