/*
 * Walks the tree from start one level at a time and adds to found each file whose path relative to
 * start matches matcher or rootMatcher. The caller owns the counter in scanned, so the 50000 limit
 * can cover several scans that share the same Ref.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.CodeGuard

import java.io.File
import java.nio.file.PathMatcher
import kotlin.jvm.internal.Ref

/** 广度优先扫描 start 下的文件，跳过 .git 和 node_modules；已扫文件数达 50000 即停。 */
class FindFilesScan(
    private val scanned: Ref.IntRef,
    private val start: File,
    private val matcher: PathMatcher,
    private val rootMatcher: PathMatcher?,
    private val found: MutableList<File>,
    private val inside: Boolean,
    private val fence: CodeGuard,
) {
    fun run() {
        val dq = ArrayDeque<File>().apply { add(start) }
        while (dq.isNotEmpty() && scanned.element < 50000) {
            val f = dq.removeFirst()
            // Directories are checked too, so when a directory is rejected its whole subtree is
            // skipped.
            if (!CodeAgent.findFilesAllowed(inside, fence, f)) continue
            if (f.isDirectory) {
                f.listFiles()?.filter { it.name != ".git" && it.name != "node_modules" }?.forEach { dq.add(it) }
            } else {
                // Every file reached counts toward the limit, whether or not it matches;
                // directories do not count.
                scanned.element++
                val rel = start.toPath().relativize(f.toPath())
                if (matcher.matches(rel) || (rootMatcher != null && rootMatcher.matches(rel))) found.add(f)
            }
        }
    }
}
