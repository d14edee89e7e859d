/*
 * Holds the prompt rules for the main agent and its workers, and decides when the project document
 * may be written. Path checks normalize a relative path before comparing it. asked() scans the
 * user's text for trigger phrases, and askText() builds the write instruction.
 */
package com.ixratix.jixunying.model

/**
 * 项目文档口令。
 *
 * 项目有两份文档：
 *  - `项目文件夹/AGENTS.md` —— 项目文档，可以写，但只在口令时写。
 *  - `项目文件夹/CLAUDE.md` —— 用户自己写的规矩，照着认，不去改。
 */
object ProjectDoc {

    /** 文档文件名（相对项目根目录） */
    const val FILE = "AGENTS.md"

    /** 主控的文档规则：默认别写，口令时再写 */
    const val RULE = "【项目文档】项目文件夹里的 AGENTS.md 由你负责维护（下次开工你和别的 AI 都会先读它；CLAUDE.md 是用户自己写的规矩，照做，别去改）。" +
        "平时干活不要去改 AGENTS.md；用户说「可以写了」「写进文档」时，再把这段时间的改动一次写进去：" +
        "做了什么、现在到哪一步、还没做的、踩过的坑。"

    /** 辅助的规则：只做任务单，别动文档 */
    const val WORKER_RULE = "只做任务单上的活，不要改项目文档 AGENTS.md 和 CLAUDE.md（那是主控的事）。"

    /**
     * Backslashes become slashes, then one leading "./" is dropped, then the path is lowercased,
     * so ".\AGENTS.md" becomes "agents.md".
     */
    private fun norm(rel: String): String =
        rel.replace('\\', '/').removePrefix("./").lowercase()

    /** 这是不是项目文档（AGENTS.md） */
    fun isDoc(rel: String): Boolean = norm(rel) == FILE.lowercase()

    /** 这是不是用户自己的规矩文档（CLAUDE.md 等） */
    fun isUserRules(rel: String): Boolean =
        norm(rel) in setOf("claude.md", ".claude/claude.md", "claude.local.md")

    /** 用户是不是在口令里要求写项目文档 */
    fun asked(text: String): Boolean {
        // Matching is case-sensitive, so both spellings of the file name are listed.
        val words = listOf(
            "写进文档",
            "写入文档",
            "可以写了",
            "可以写入",
            "更新文档",
            "写文档",
            "更新项目文档",
            "AGENTS.md",
            "agents.md",
        )
        // This is a plain substring test, so a phrase inside a longer sentence also counts.
        return words.any { text.contains(it) }
    }

    /** 用户是不是提到了 CLAUDE.md */
    fun askedRules(text: String): Boolean =
        text.lowercase().contains("claude.md")

    /** 写文档的指令文本，附上改过的文件（最多列 40 个） */
    fun askText(files: List<String>): String {
        // With 45 files, the first 40 are joined by "、" and " 等 45 个" is appended; an empty list
        // gives an empty sample.
        val sample = files.take(40).joinToString("、") + if (files.size > 40) " 等 ${files.size} 个" else ""
        return "可以写了：把这段时间的改动一次写进项目文档 AGENTS.md（没有就新建）。只改文档，不改代码。\n" +
            "写清楚：做了什么、现在到哪一步、还没做的、踩过的坑和要注意的；已经写过的别重复，过时的改掉。\n" +
            "这段时间改过的文件：$sample"
    }
}
