/*
 * Searches files under dir breadth-first, appending "path:line: text" hits; it uses the regex when
 * one is given, else a case-insensitive substring match.
 */
package com.ixratix.jixunying.engine

import java.io.File

internal fun chatGrep(
    hits: MutableList<String>,
    skip: Set<String>,
    re: Regex?,
    pattern: String,
    dir: File
) {
    val stack = ArrayDeque<File>().apply { add(dir) }
    var scanned = 0
    // Stops at 60 hits or 3,000 files read; queuing children sorted by name keeps the output order
    // stable.
    while (stack.isNotEmpty() && hits.size < 60 && scanned < 3000) {
        val f = stack.removeFirst()
        if (f.isDirectory) {
            f.listFiles()
                ?.filterNot { it.name == ".git" || it.name == "node_modules" }
                ?.sortedBy { it.name }
                ?.forEach { stack.add(it) }
        } else if (f.length() <= 1_048_576L && f.extension.lowercase() !in skip) {
            scanned += 1
            val text = runCatching { f.readText() }.getOrNull() ?: continue
            var ln = 0
            for (line in text.lineSequence()) {
                ln += 1
                if (hits.size >= 60) break
                // Only the first 2,000 characters of a line are matched.
                val shown = line.take(2000)
                val m = if (re != null) re.containsMatchIn(shown) else shown.contains(pattern, ignoreCase = true)
                if (m) hits.add("${f.absolutePath}:$ln: ${line.trim().take(300)}")
            }
        }
    }
}
