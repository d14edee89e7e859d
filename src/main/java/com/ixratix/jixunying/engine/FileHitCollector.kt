/*
 * Walks each root directory breadth-first and ranks every file by how its name or relative path
 * matches the query. It returns the 20 best paths.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Conversation
import java.io.File

/** 遍历各根目录收集文件命中(文件名前缀/文件名包含/相对路径包含查询)。 */
internal class FileHitCollector(private val roots: List<File>, private val q: String, private val conv: Conversation) {

    /** post: 按命中等级、路径长度排序的前 20 个;会话无 code 时给绝对路径,否则给相对路径;跳过根下的 SKIP_DIRS 目录 */
    fun run(): List<String> {
        val hits = ArrayList<Pair<Int, String>>()
        for (root in roots) {
            // 每个根目录最多看 20000 个文件
            var seen = 0
            val stack = ArrayDeque<File>().apply { add(root) }
            // Only files count toward the 20000 cap, and the count restarts for each root.
            while (stack.isNotEmpty() && seen < 20000) {
                val f = stack.removeFirst()
                if (f.isDirectory) {
                    // Any directory except the root is skipped if its name is in SKIP_DIRS. A null
                    // listFiles result is ignored.
                    if (!(f != root && f.name in Engine.SKIP_DIRS)) f.listFiles()?.forEach { stack.add(it) }
                } else {
                    seen++
                    val rel = root.toPath().relativize(f.toPath()).toString().replace('\\', '/')
                    val name = f.name.lowercase()
                    // The query is compared as given, so only a lowercase query can match the
                    // lowercased name.
                    val rank = when {
                        q.isEmpty() -> 3
                        name.startsWith(q) -> 0
                        q in name -> 1
                        q in rel.lowercase() -> 2
                        else -> -1
                    }
                    if (rank >= 0) hits.add(rank to if (conv.code == null) f.absolutePath else rel)
                }
            }
        }
        // Equal ranks favour shorter paths, so "a.kt" sorts before "src/a.kt".
        return hits.sortedWith(compareBy({ it.first }, { it.second.length })).take(20).map { it.second }
    }

}
