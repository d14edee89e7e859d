/*
 * Walks dir breadth-first, skipping .git and node_modules, and collects files whose path relative
 * to dir matches either matcher.
 */
package com.ixratix.jixunying.engine

import java.io.File
import java.nio.file.PathMatcher

internal fun chatFind( dir: File, matcher: PathMatcher,
                               rootMatcher: PathMatcher?, found: MutableList<File> ) {
    val stack = ArrayDeque<File>().apply { add(dir) }
    var walked = 0
    // Only files count toward the 50,000 cap, so directories are visited freely.
    while (stack.isNotEmpty() && walked < 50_000) {
        val f = stack.removeFirst()
        if (f.isDirectory) {
            f.listFiles()?.filterNot { it.name == ".git" || it.name == "node_modules" }?.forEach { stack.add(it) }
        } else {
            walked += 1
            // A relative path such as src/A.kt lets glob patterns match from dir.
            val rel = dir.toPath().relativize(f.toPath())
            if (matcher.matches(rel) || (rootMatcher != null && rootMatcher.matches(rel))) found.add(f)
        }
    }
}
