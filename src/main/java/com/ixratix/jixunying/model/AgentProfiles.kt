package com.ixratix.jixunying.model

/**
 * 每家编程 AI 的读取说明、以及用户怎么改。
 *
 * Claude Code 有 CLAUDE.md，Codex 读 AGENTS.md，
 * Gemini 有自己的 GEMINI.md，第三方模型什么文件都不认识，得靠程序把话喂进去。
 */
object AgentProfiles {

    const val CLAUDE = "claude"
    const val CODEX = "codex"
    const val GEMINI = "gemini"
    const val GROK = "grok"
    const val OWN = "own"

    /** 一家的默认档案：它自己的读取习惯。 */
    class Default(
        val id: String,
        val name: String,
        /** 现成读的文件，逗号、顿号等分隔。清空表示一个都不读 */
        val reads: String,
        /** 哪些文件他读、缺了什么由程序补一段 */
        val about: String,
        /** 已接进 Code 栏 */
        val connected: Boolean,
    )

    val defaults = listOf(
        Default(
            CLAUDE, "Claude Code", "CLAUDE.md、AGENTS.md",
            "有 CLAUDE.md 只读它；没有才读 AGENTS.md。读不到的程序交给它。",
            connected = true,
        ),
        Default(
            GEMINI, "Gemini CLI", "GEMINI.md",
            "默认只读 GEMINI.md，AGENTS.md 由程序交给它。",
            connected = true,
        ),
        Default(
            CODEX, "Codex（OpenAI）", "AGENTS.override.md、AGENTS.md",
            "官方说读 AGENTS.md，项目文档它自己读；CLAUDE.md 由程序交给它。",
            connected = true,
        ),
        Default(
            GROK, "Grok Build（xAI）", "AGENTS.md、CLAUDE.md",
            "官方说读 AGENTS.md，也认 CLAUDE.md。还没接进 Code 栏。",
            connected = false,
        ),
        Default(
            OWN, "自己加的模型", "",
            "DeepSeek、Kimi、智谱、MiniMax、千问、小米、本地模型这些自己不读文件，程序把 CLAUDE.md 和 AGENTS.md 都读给它。",
            connected = true,
        ),
    )

    fun default(id: String): Default? = defaults.find { it.id == id }

    private fun saved(s: CodeSettings, id: String) = s.agentProfiles.firstOrNull { it.id == id }

    /** 现成读的文件清单 */
    fun reads(s: CodeSettings, id: String): List<String> =
        (saved(s, id)?.reads?.takeIf { it.isNotBlank() } ?: default(id)?.reads ?: "")
            .split(',', '，', '、', ';', '；', '\n').map { it.trim() }.filter { it.isNotEmpty() }

    /** 用户给这一家加的规矩。空串就是不加 */
    fun rules(s: CodeSettings, id: String): String = saved(s, id)?.rules?.trim().orEmpty()

    /** 存一家的改动；读取清单和默认一样就存空串，清空了就存一个分隔符（一个文件都不读），清单和规矩都空就删掉这条记录 */
    fun save(s: CodeSettings, id: String, reads: String, rules: String): CodeSettings {
        // Only an exact match with the default string is stored as empty; the same files written
        // with different separators count as a change. A cleared list is kept as a lone "、", which
        // reads() takes as no files rather than as the default.
        val cleanReads = reads.trim().takeUnless { it == default(id)?.reads }?.ifEmpty { "、" } ?: ""
        // Dropping the old entry first keeps at most one record per id.
        val others = s.agentProfiles.filter { it.id != id }
        return s.copy(
            agentProfiles = if (cleanReads.isEmpty() && rules.isBlank()) others
                            else others + AgentProfile(id, cleanReads, rules.trim())
        )
    }

    /** 这个编程AI配置对应哪一家的档案 */
    fun of(spec: CodeSpec): String = when {
        spec.isClaudeCode -> CLAUDE
        spec.providerId == "codex" -> CODEX
        // Checked after Claude and Codex, so any remaining CLI agent gets the Gemini profile.
        spec.isCliAgent -> GEMINI
        else -> OWN
    }
}
