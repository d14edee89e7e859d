/*
 * Records the size, modification time and contents of files under the given root directories, then
 * later rescans them to report which files were modified, deleted or added. take reads contents;
 * changes rescans without contents and compares the result against the stored entries. A scan
 * stops at the file-count or total-byte limit and marks itself incomplete, and only a complete
 * first scan is trusted to report new files.
 */
package com.ixratix.jixunying.engine.code

import java.io.File
import java.nio.file.Files
import java.util.Locale

/**
 * 备份点：把任务开始时的代码「拍照」。
 *
 * 这里直接读文件字节存进内存，不要任何外部工具。
 * 体量上限写死：文件数、单个文件大小、总字节数都有上限。
 */
class Snapshot private constructor(
    private val entries: Map<String, Entry>,
    /** 遍历走完了还是撞上了上限。前者才可能下断言"没有新增的文件"。 */
    val complete: Boolean
) {
    class Change(
        val file: File,
        /** 改前内容；null 表示改前还不存在。太大没存内容见 tooBig */
        val before: ByteArray?,
        /** 这份备份里有没有记录过它 */
        val existed: Boolean,
        /** 只在比对时出现：这次遍历里已经不在了 */
        val deleted: Boolean
    ) {
        /** 备份时见过它，但内容没存下来 */
        val tooBig: Boolean get() = existed && before == null
    }

    /** 一个文件的大小、修改时间和（可能没存的）内容。 */
    private class Entry(val length: Long, val modified: Long, val bytes: ByteArray?)

    val size: Int get() = entries.size

    /**
     * 跟备份时比一遍。
     *
     * 大小和时间一样就不去读内容。可元数据变了不代表内容变了：改了又改回去，时间对不上就会当成改过。
     * 所以备份时 bytes 还在，读一遍内容，字节一样就不算改。只有没收内容的文件，才相信元数据。
     */
    fun changes(roots: List<File>): List<Change> {
        // With keepBytes false the first branch always yields null, so this rescan can stop only
        // at MAX_FILES, never at MAX_TOTAL.
        val now = scan(roots, keepBytes = false)
        val out = mutableListOf<Change>()
        for ((path, before) in entries) {
            val after = now.entries[path]
            val file = File(path)
            if (after == null) {
                // 这次没扫到，磁盘上也已不是文件：算删除
                if (!file.isFile) out += Change(file, before.bytes, true, true)
                continue
            }
            if (after.length == before.length && after.modified == before.modified) continue
            val b = before.bytes
            // If the read fails the result is false, so the file counts as changed.
            if (b != null && runCatching { file.readBytes().contentEquals(b) }.getOrDefault(false)) continue
            out += Change(file, before.bytes, true, false)
        }
        // 只有扫全了才敢说"没有新增的文件"：超过上限的那部分，新文件就漏在外头了
        if (complete) for (path in now.entries.keys) if (path !in entries) out += Change(File(path), null, false, false)
        return out.sortedBy { it.file.path.lowercase() }
    }

    companion object {
        val SKIP_DIRS = setOf(
            ".git", ".hg", ".svn", "node_modules", "build", ".gradle", ".idea",
            "out", "target", "dist", "__pycache__", ".venv", "venv",
            ".next", ".kotlin", ".cache"
        )
        const val MAX_FILES = 20000
        /**
         * MAX_FILE is 1,048,576 bytes (1 MiB) and MAX_TOTAL is 64 MiB.
         */
        const val MAX_FILE = 1L shl 20
        const val MAX_TOTAL = 64L shl 20

        fun take(roots: List<File>): Snapshot = scan(roots, keepBytes = true)

        private fun scan(roots: List<File>, keepBytes: Boolean): Snapshot {
            val entries = linkedMapOf<String, Entry>()
            var total = 0L
            var complete = true
            // 路径不分大小写去重
            val seen = HashSet<String>()

            fun walk(dir: File) {
                // Sorting by lowercase name makes the walk order stable, and a listFiles failure
                // skips that directory.
                for (f in dir.listFiles()?.sortedBy { it.name.lowercase() } ?: return) {
                    // Once a limit is hit, this check stops every level of the recursion.
                    if (!complete) return
                    if (f.isDirectory) {
                        if (f.name.lowercase() !in SKIP_DIRS && !Files.isSymbolicLink(f.toPath())) walk(f)
                    } else if (f.isFile && seen.add(f.absolutePath.lowercase())) {
                        if (entries.size >= MAX_FILES) { complete = false; return }
                        val len = f.length()
                        val bytes = when {
                            !keepBytes || len > MAX_FILE -> null
                            // Files over MAX_FILE never reach this check. With 63.5 MiB already
                            // stored, a 0.75 MiB file gives 64.25 MiB, which is over the limit, so
                            // the scan stops without recording it.
                            total + len > MAX_TOTAL -> { complete = false; return }
                            // 读不出来的文件不记
                            else -> runCatching { f.readBytes() }.getOrNull() ?: continue
                        }
                        // Only stored bytes count toward total, so metadata-only entries add 0.
                        total += bytes?.size ?: 0
                        entries[f.absolutePath] = Entry(len, f.lastModified(), bytes)
                    }
                }
            }
            // Roots that are not directories are skipped, and walking absolute files makes every
            // key an absolute path.
            roots.filter { it.isDirectory }.forEach { walk(it.absoluteFile) }
            return Snapshot(entries, complete)
        }
    }
}
