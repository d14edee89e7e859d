/*
 * Joins instruction parts with blank lines into a new temporary Markdown file.
 */
package com.ixratix.jixunying.engine

import java.io.File

/** 把 Claude 写码轮的各段指令拼起来，写进一个临时文件。 */
internal fun loopClaudeInstr(parts: List<String>): File = File.createTempFile("jxy-claude-", ".md").apply {
    writeText(parts.joinToString("\n\n"), Charsets.UTF_8)
}
