/*
 * Supplies the slash commands. A built-in review prompt is exposed as two entries that share one
 * text, and further commands are read from markdown files under the project's `.claude/commands`.
 * `expand` turns any command plus the user's trailing words into the message to send.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.SlashCommand
import java.io.File

/**
 * 斜杠命令的发现与展开：内置命令，以及从项目的 `.claude/commands` 目录读进来的命令。
 */
object Slash {
    /** 内置审查命令：不挂文件也能一敲就跑 */
    val REVIEW = SlashCommand(
        "",
        "审查这次还没提交的改动：只看不改，按严重程度列问题",
        // review 的提示词：只读、分级、给定位+后果+怎么改；\$ARGUMENTS 收用户在后面接的补充说明
        "审查这次还没提交的改动（先跑 git status 和 git diff 看改了什么；不是 Git 仓库就看这个会话里改过的文件）。只看不改，不要动任何文件。\n"
            + "按严重程度从高到低列出问题，每条写：文件和行号、问题是什么、会导致什么后果（具体的输入或操作会出什么错）、怎么改。"
            + "先找会出错的（逻辑错误、边界情况、空值、并发、安全），再说可以简化的。没发现问题就直说没问题。\$ARGUMENTS",
    )

    /** 能始终敲出来的内置命令 */
    val BUILTIN: List<SlashCommand> = listOf(REVIEW, SlashCommand("review", "", REVIEW.text))

    /**
     * 从项目的 `.claude/commands` 读命令：子目录扁平化（a/b 叫 a:b），
     * description 从 frontmatter 取，没有就取首个非空行。
     */
    fun fromProject(folder: File): List<SlashCommand> {
        val dir = File(folder, ".claude/commands")
        if (!dir.isDirectory) return emptyList()
        // The walk is recursive, and the 200 cap applies to matching files before reading, so an
        // unreadable file still uses up a slot and is then dropped.
        return dir.walkTopDown()
            .filter { it.isFile && it.extension.equals("md", true) }
            .take(200)  // 最多收 200 个文件
            .mapNotNull { f ->
                val text = runCatching { f.readText() }.getOrNull() ?: return@mapNotNull null
                val (fm, body) = if (text.startsWith("---")) {
                    val end = text.indexOf("\n---", 3)
                    // Skipping `end + 4` drops the newline and the three dashes; `trimStart`
                    // removes the line break after them. With no closing marker, the whole text
                    // stays the body.
                    if (end > 0) text.substring(3, end) to text.substring(end + 4).trimStart() else "" to text
                } else "" to text
                // If the frontmatter has no description, the first non-blank body line is used,
                // cut to 60 characters, or an empty string when the body is blank.
                val desc = Regex("""(?m)^description:\s*(.+)$""").find(fm)?.groupValues?.get(1)?.trim()?.trim('"', '\'')
                    ?: body.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty().take(60)
                // Backslashes are normalised first so nesting maps the same way everywhere, e.g.
                // `git/commit.md` becomes the command `git:commit`.
                SlashCommand(f.relativeTo(dir).path.replace('\\', '/').removeSuffix(".md").replace('/', ':'), desc, body)
            }
            .toList()
    }

    /**
     * 展开成要发的话：文本带 $ARGUMENTS 就替换它，不带就把"补充说明"接在后面。
     */
    fun expand(cmd: SlashCommand, args: String): String {
        val t = cmd.text
        // Every `$ARGUMENTS` is replaced, e.g. `fix $ARGUMENTS` with ` foo ` gives `fix foo`;
        // without the placeholder, non-blank args are appended after a blank line.
        return if ("\$ARGUMENTS" in t) t.replace("\$ARGUMENTS", args.trim()).trim()
        else t.trim() + (if (args.isBlank()) "" else "\n\n" + args.trim())
    }
}
