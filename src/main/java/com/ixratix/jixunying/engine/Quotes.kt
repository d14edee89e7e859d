package com.ixratix.jixunying.engine

import java.security.MessageDigest

/**
 * “引用”标记的纯函数工具 —— Android 无关。
 *
 * 约定：行首 `>` 为引用行；引用块与正文之间用空行隔开。
 */
object Quotes {

    /** [clip] 的默认长度上限（字符）。 */
    const val MAX_CHARS = 2000

    /** 去掉引用行（去掉行首空白后以 `>` 开头的行），只留自己说的话。 */
    fun spoken(text: String): String =
        text.lineSequence()
            .filterNot { it.trimStart().startsWith(">") }
            .joinToString("\n")
            .trim()

    /** “引用”按钮的组装规则：引用在前、自己的内容在后，空行断引用。 */
    fun compose(quote: String, said: String): String {
        // 每行前缀 `> `，行尾空白去掉（空行只剩 `>`）
        val quoted = quote.trim().lineSequence().joinToString("\n") { "> $it".trimEnd() }
        if (said.isBlank()) return quoted
        return quoted + "\n\n" + said.trim()
    }

    /** 超过 max 个字符时截断并补省略号。 */
    fun clip(text: String, max: Int = MAX_CHARS): String {
        if (text.length <= max) return text
        // The ellipsis is added after the cut, so the result is max + 1 chars long.
        return text.take(max) + "…"
    }

    /** 部分引用：首尾片段、各自的出现序号（0 起），以及完整句的 md5（可为空）。 */
    class Partial(
        val start: String,
        val end: String,
        val startIndex: Int,
        val endIndex: Int,
        val md5: String,
    )

    /**
     * 在 full 里取第 startIndex 个 start，再找第 endIndex 个 end，截出完整句。
     * 有 md5 时只返回 md5 吻合的候选，没有吻合的就是 null；没有 md5 时取第一个候选。
     */
    fun resolvePartial(full: String, p: Partial): String? {
        /**
         * An empty start or end would match at every position, so no real span can be cut.
         */
        if (full.isEmpty() || p.start.isEmpty() || p.end.isEmpty()) return null
        /**
         * One candidate counts end occurrences from the start of the text, the other from just
         * after start; distinct() keeps a single span when both agree.
         */
        val candidates = listOfNotNull(
            candidate(p, full, shortest = true),
            candidate(p, full, shortest = false),
        ).distinct()
        // 有 md5：只认全句匹配
        if (p.md5.isNotEmpty()) {
            val h = p.md5.lowercase()
            // md5Hex always yields lowercase hex, so an uppercase md5 still matches.
            return candidates.firstOrNull { md5Hex(it) == h }
        }
        return candidates.firstOrNull()
    }

    /** 第 n 个（0 起）子串出现位置；从 from 起找。 */
    private fun nth(s: String, sub: String, n: Int, from: Int = 0): Int {
        if (n < 0) return -1
        var i = from
        // Each step skips past the whole match, so occurrences never overlap: in "aaa", "aa" has
        // no index 1.
        repeat(n) {
            i = s.indexOf(sub, i)
            if (i < 0) return -1
            i += sub.length
        }
        return s.indexOf(sub, i)
    }

    private fun candidate(p: Partial, full: String, shortest: Boolean): String? {
        val s = nth(full, p.start, p.startIndex)
        if (s < 0) return null
        // shortest：end 按全文数第 endIndex 个；否则从 start 之后数第 endIndex 个。end 早于 start 不算
        val e = if (shortest) nth(full, p.end, p.endIndex) else nth(full, p.end, p.endIndex, s + p.start.length)
        // e == s is allowed, so end may begin exactly where start begins.
        if (e < s) return null
        return full.substring(s, e + p.end.length)
    }

    /**
     * toByteArray() encodes as UTF-8, so the hash is over the UTF-8 bytes.
     */
    private fun md5Hex(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
