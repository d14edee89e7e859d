package com.ixratix.jixunying.engine.code

/**
 * 一元 / 多元：命令怎么变成可记住的「规则」
 * （一元=只放行这条命令 / 多元=这条 + 同类命令都放行）
 *
 * 高危命令永远进不了一元多元；链式 / 命令替换同理拒绝一元多元。
 */
object CodeCommands {

    /** 这些工具本身就是子命令式的——只放行 `git status` 绝不能想当然放行 `git push --force` */
    private val TWO_PART = setOf(
        // 版本控制 / 包管理 / 构建
        "git", "npm", "npx", "pnpm", "yarn", "bun", "gradlew", "gradle", "mvn", "mvnw",
        "dotnet", "cargo", "go", "python", "python3", "py", "pip", "pip3", "uv",
        "node", "deno", "flutter", "dart", "adb", "docker", "kubectl", "gh",
        "composer", "php", "ruby", "bundle", "rake", "java", "kotlin", "kotlinc",
        "swift", "make", "cmake",
    )

    /** 命令里有这些 = 多条命令被拼成一行或带重定向（链式 / 管道 / 重定向 / 命令替换 / 换行） */
    private val COMPOUND = Regex("""[;&|`<>\n\r]|\$\(""")

    /** 高危：删除 / 磁盘 / 注册表 / 动态执行 / 提权 / git 破坏性 / 历史改写。永不允许。 */
    private val DANGER = listOf(
        Regex("""\brm\b[^\n]*\s-[a-z]*[rf]""", RegexOption.IGNORE_CASE),               // rm -rf / rm -r -f
        Regex("""\bremove-item\b[^\n]*-r(ecurse)?\b""", RegexOption.IGNORE_CASE),      // PS 递归删除
        Regex("""\b(rd|rmdir)\b[^\n]*/s""", RegexOption.IGNORE_CASE),                  // rd /s /q
        Regex("""\b(del|erase)\b[^\n]*/[sq]""", RegexOption.IGNORE_CASE),              // del /s /q
        Regex("""\bformat(-volume)?\b\s+[a-z]:?""", RegexOption.IGNORE_CASE),
        Regex("""\b(diskpart|bcdedit|shutdown|cipher\s+/w)\b""", RegexOption.IGNORE_CASE),
        Regex("""\breg(\.exe)?\s+(add|delete|import|load|restore)\b""", RegexOption.IGNORE_CASE),
        Regex("""\b(set|new|remove)-itemproperty\b""", RegexOption.IGNORE_CASE),       // PS 改注册表
        Regex("""\bsetx\b""", RegexOption.IGNORE_CASE),                                // 改持久环境变量
        Regex("""setenvironmentvariable""", RegexOption.IGNORE_CASE),
        Regex("""\b(iex|invoke-expression)\b""", RegexOption.IGNORE_CASE),             // 动态执行字符串
        Regex("""\bgit\s+push\b[^\n]*(--force|\s-f\b|--mirror|--delete)""", RegexOption.IGNORE_CASE),
        Regex("""\bgit\s+(reset\s+--hard|clean\b|checkout\s+--\s|filter-branch|update-ref\s+-d)""", RegexOption.IGNORE_CASE),
        Regex("""\b(takeown|icacls)\b""", RegexOption.IGNORE_CASE),                    // 提权 / 改 ACL
    )

    /** Shell / 壳：能执行嵌在参数里的任意命令——一元多元直接拒绝 */
    private val SHELLS = setOf(
        "powershell", "pwsh", "cmd", "bash", "sh", "zsh", "wsl", "start-process", "invoke-command",
    )

    /** 这些解释器能直接执行字符串参数（-c / -e 等）= 能绕过前缀匹配，遇到这类参数直接不匹配 */
    private val INTERPRETERS = setOf(
        "python", "python3", "py", "node", "deno", "ruby", "perl", "php",
    )

    /** 解释器执行字符串的参数：-c / -e / -p / -r，也算合写的（-Sc、-pe、-command），以及 --eval / --print */
    private val INLINE_CODE = Regex("""-[a-z]*[cepr][a-z]*|--(eval|print)(=.*)?""")

    /** 解释器自己的参数（脚本名或 -m 之前的那些）里，有没有让它直接执行字符串的 */
    private fun inlineCode(exe: String, parts: List<String>): Boolean =
        exe in INTERPRETERS && parts.drop(1).map { it.lowercase() }.takeWhile { it.startsWith("-") && it != "-m" }.any { INLINE_CODE.matches(it) }

    /** 命令是不是高危——高危永远不能被一元多元放行 */
    fun dangerous(cmd: String): Boolean = DANGER.any { it.containsMatchIn(cmd) }

    /** 是不是拼接 / 替换过的命令串（含这些字符 = 一元多元拒绝） */
    fun compound(cmd: String): Boolean = COMPOUND.containsMatchIn(cmd)

    /**
     * 一元多元：返回可以放进规则字典的前缀；null = 不能也不该记成规则（高危/壳/拼接/空）——每次都得问。
     *
     * 保守原则：不认得的程序只放行第一个词；
     * **解释器执行字符串（python -c / node -e / PS -command）一律拒绝**；只有显式的 `-m module` 才收。
     */
    fun prefixOf(cmd: String): String? {
        val c = cmd.trim()
        // These checks scan the whole string before any splitting, so text after the kept words
        // still blocks a rule.
        if (c.isEmpty() || compound(c) || dangerous(c)) return null
        // parts[0] always exists, since c is trimmed and non-empty.
        val parts = c.split(Regex("\\s+"))
        // Normalizing first lets "PowerShell.exe" or "CMD" still hit SHELLS.
        val exe = program(parts[0])
        if (exe in SHELLS) return null
        val sub = parts.getOrNull(1)?.lowercase()
        if (inlineCode(exe, parts)) return null
        val take = when {
            // e.g. "python -m pytest tests/a.py" becomes "python -m pytest".
            exe in INTERPRETERS && sub == "-m" && parts.size > 2 -> 3     // python -m pytest → 三个词
            // e.g. "git status -s" becomes "git status". "git --version" becomes just "git",
            // because a flag is not a subcommand.
            exe in TWO_PART && sub != null && !sub.startsWith("-") -> 2   // git status → 两个词
            else -> 1
        }
        // Keeps the command's own spelling and case. Matching normalizes later.
        return parts.take(take).joinToString(" ")
    }

    /**
     * 这条命令被已有的一元多元规则放行了吗？返回命中的那条规则，没有命中 → null。
     * 同样规则：高危 / 拼接 / 壳串永不放行。
     */
    fun allowedBy(cmd: String, prefixes: List<String>): String? {
        val c = cmd.trim()
        // Rechecked per command, because a stored rule "git" would otherwise let "git push
        // --force" through.
        if (c.isEmpty() || compound(c) || dangerous(c)) return null
        val parts = c.split(Regex("\\s+"))
        val exe = program(parts[0])
        if (exe in SHELLS || inlineCode(exe, parts)) return null
        // Word-by-word prefix match in list order, returning the first hit. "git status" allows
        // "git status -s" but not "git stash". The first word is compared after program(), the
        // rest ignoring case.
        return prefixes.firstOrNull { pref ->
            val pparts = pref.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            // A rule longer than the command never matches.
            pparts.isNotEmpty() && pparts.size <= parts.size && pparts.indices.all { i ->
                if (i == 0) program(pparts[0]) == program(parts[0]) else pparts[i].equals(parts[i], ignoreCase = true)
            }
        }
    }

    /** 程序名规范化：.\gradlew → gradlew；OpenCode.exe → opencode；大小写一律压平 */
    private fun program(token: String): String =
        token.lowercase().removePrefix(".\\").removePrefix("./").removeSuffix(".exe").removeSuffix(".cmd").removeSuffix(".bat")
}
