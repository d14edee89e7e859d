/*
 * Produces a unified diff and removed/added line counts for one file's old and new text. make gets
 * the counts first, using Myers on the lines left after trimming the common prefix and suffix. It
 * then builds a per-line script from an LCS table and renders it into hunks with context. Passing
 * MAX_LINES or CELL_CAP keeps the counts but drops the diff text, and passing STEP_CAP makes the
 * counts treat the whole middle as replaced.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.CodeRunnerRules
import kotlin.math.max
import kotlin.math.min

/**
 * 代码改动的 diff 视图：把一个文件的「原内容 → 新内容」渲染成统一 diff，
 * 看得出这一步到底改了哪几行。纯字符串计算，不依赖外部库：
 * 增删行数用 Myers 最短编辑步数，逐行脚本用 LCS 动态规划表。
 */
object CodeDiff {

    /** 渲染上限：行数超过它就不给详情，只报增删行数。 */
    const val MAX_LINES = 5000
    /** 上下文行数（改动上下各几行）。 */
    const val CONTEXT = 3

    class Result(val text: String, val added: Int, val removed: Int) {
        val same: Boolean get() = added == 0 && removed == 0
    }

    /** 算「原内容 → 新内容」的统一 diff。新文件（原为空）这里照样给：全行 + 号。 */
    fun make(path: String, old: String, new: String): Result {
        // Lines are compared after linesOf, so texts that differ only in CRLF versus LF, or in a
        // final newline, count as unchanged and give an empty Result.
        val a = linesOf(old)
        val b = linesOf(new)
        val (rm, ad) = counts(a, b)
        if (rm == 0 && ad == 0) return Result("", 0, 0)
        if (a.size > MAX_LINES || b.size > MAX_LINES) {
            return Result("这个文件太大（原来 ${a.size} 行，现在 ${b.size} 行），这里只给增删行数：+$ad −$rm", ad, rm)
        }
        // opsOf returns null only when the trimmed middle would need more than CELL_CAP table
        // cells.
        val ops = opsOf(a, b) ?: return Result(
            "这段改动太大（原来 ${a.size} 行，现在 ${b.size} 行），这里只给增删行数：+$ad −$rm", ad, rm
        )
        return Result(render(path, a, b, ops), ad, rm)
    }

    /** 只算增删行数（不渲染），返回 (删, 增)。 */
    fun counts(old: String, new: String): Pair<Int, Int> = counts(linesOf(old), linesOf(new))

    private fun linesOf(text: String): List<String> {
        // Example: a, newline, b, newline splits into a, b and an empty piece, and dropping that
        // piece gives two lines; empty text gives no lines, not one empty line.
        if (text.isEmpty()) return emptyList()
        val parts = text.split('\n')
        val trimmed = if (parts.isNotEmpty() && parts.last().isEmpty()) parts.dropLast(1) else parts
        return trimmed.map { it.removeSuffix("\r") }
    }

    /** 去公共前后缀后用 Myers 求最短编辑步数 → 删/增行数。 */
    private fun counts(a: List<String>, b: List<String>): Pair<Int, Int> {
        var pre = 0
        while (pre < a.size && pre < b.size && a[pre] == b[pre]) pre++
        var suf = 0
        while (suf < a.size - pre && suf < b.size - pre && a[a.size - 1 - suf] == b[b.size - 1 - suf]) suf++
        val rm = a.size - pre - suf
        val ad = b.size - pre - suf
        if (rm == 0 && ad == 0) return 0 to 0
        if (rm == 0) return 0 to ad
        if (ad == 0) return rm to 0
        val d = editSteps(a.subList(pre, a.size - suf), b.subList(pre, b.size - suf))
        // D counts deletions plus insertions, and ad − rm is their difference, so removed = (D −
        // (ad − rm))/2 and added = (D + (ad − rm))/2. For example, the middle [x, y] → [y, z]
        // gives D 2, so 1 removed and 1 added. When Myers returns null, every middle line counts
        // as replaced.
        return if (d != null) (d - (ad - rm)) / 2 to (d + (ad - rm)) / 2 else rm to ad
    }

    private const val STEP_CAP = 2000   // Myers 编辑步数上限，超了就放弃算法、退到「整段替换」的 rm+ad

    /** Myers 贪心：返回把 a 改成 b 的最少增删行数 D；D 与 n−m 同奇偶，所以 (D±(m−n))/2 公式成立。
     *  步数超过 [STEP_CAP] 时返回 null。 */
    private fun editSteps(a: List<String>, b: List<String>): Int? {
        val n = a.size; val m = b.size; val off = n + m
        // v[k + off + 1] = 对角线 k 上目前能走到的最远 x
        val v = IntArray(2 * off + 2)
        for (d in 0..STEP_CAP) {
            var k = -d
            while (k <= d) {
                val kk = k + off + 1
                // Extend from diagonal k+1 (an insertion, x unchanged) or from k−1 (a deletion,
                // x+1), whichever got farther; the edge diagonals k = −d and k = d have only one
                // neighbour.
                var x = if (k == -d || (k != d && v[kk - 1] < v[kk + 1])) v[kk + 1] else v[kk - 1] + 1
                var y = x - k
                while (x < n && y < m && a[x] == b[y]) { x++; y++ }
                v[kk] = x
                if (x >= n && y >= m) return d
                k += 2
            }
            // D can never exceed n + m, so this ends the search.
            if (d == off) return null
        }
        return null
    }

    /**
     * 算「原 → 新」的编辑脚本（每行一个操作：' ' 不变 / '-' 删 / '+' 增）。
     * 两头的公共前后缀直接记作 ' '，只对中间那段做 LCS。
     */
    private fun opsOf(a: List<String>, b: List<String>): List<Char>? {
        // 两头切掉公共前后缀，缩小 LCS 表。
        var pre = 0
        while (pre < a.size && pre < b.size && a[pre] == b[pre]) pre++
        var suf = 0
        while (suf < a.size - pre && suf < b.size - pre && a[a.size - 1 - suf] == b[b.size - 1 - suf]) suf++
        val aLen = a.size - pre - suf
        val bLen = b.size - pre - suf
        val ops = ArrayList<Char>(a.size + b.size)
        repeat(pre) { ops.add(' ') }
        if (aLen > 0 || bLen > 0) {
            // The product is taken as Long so it cannot overflow Int.
            if ((aLen + 1).toLong() * (bLen + 1) > CELL_CAP) return null   // 中段还是太大 → 退只报增删行数
            val mid = lcsOps(a.subList(pre, a.size - suf), b.subList(pre, b.size - suf)) ?: return null
            ops.addAll(mid)
        }
        repeat(suf) { ops.add(' ') }
        return ops
    }

    private const val CELL_CAP = 3_000_000   // 中段 (n+1)×(m+1) 的上限（short 表 ~6MB），超了就放弃算法

    private fun lcsOps(a: List<String>, b: List<String>): List<Char>? {
        val n = a.size; val m = b.size; val w = m + 1
        // lcs[i][j] = a[i..] 与 b[j..] 的最长公共子序列长 —— short 表、自底向上（不递归，栈安全）。
        val lcs = ShortArray((n + 1) * w)
        fun at(i: Int, j: Int): Int = lcs[i * w + j].toInt()
        // Short suffices because (n+1)(m+1) is at most CELL_CAP, so the shorter side has fewer
        // than 1,733 lines and no LCS length can exceed that.
        for (i in n - 1 downTo 0) for (j in m - 1 downTo 0) {
            lcs[i * w + j] = (if (a[i] == b[j]) at(i + 1, j + 1) + 1
            else maxOf(at(i + 1, j), at(i, j + 1))).toShort()
        }
        val ops = ArrayList<Char>(n + m)
        var i = 0; var j = 0
        while (i < n && j < m) {
            when {
                // Taking equal lines at once never shortens the LCS; for example, [x, y] → [y, z]
                // yields '-', ' ', '+'.
                a[i] == b[j] -> { ops.add(' '); i++; j++ }
                // 平局优先删（先删后增）。
                at(i + 1, j) >= at(i, j + 1) -> { ops.add('-'); i++ }
                else -> { ops.add('+'); j++ }
            }
        }
        while (i < n) { ops.add('-'); i++ }
        while (j < m) { ops.add('+'); j++ }
        return ops
    }

    /** 把操作脚本渲染成 unified diff 文本：文件头 + 改动块（合并相邻、各带上下文）。 */
    private fun render(path: String, a: List<String>, b: List<String>, ops: List<Char>): String {
        data class E(val op: Char, val text: String)
        var i = 0; var j = 0
        val entries = ArrayList<E>(ops.size)
        // i and j follow the script: ' ' advances both, '-' only the old side, '+' only the new
        // side.
        for (op in ops) when (op) {
            ' ' -> { entries.add(E(' ', a[i])); i++; j++ }
            '-' -> { entries.add(E('-', a[i])); i++ }
            else -> { entries.add(E('+', b[j])); j++ }
        }
        // oldCum[k] and newCum[k] count the old and new lines before entry k, so a hunk's lengths
        // come from subtraction.
        val oldCum = IntArray(entries.size + 1)
        val newCum = IntArray(entries.size + 1)
        for (k in entries.indices) {
            oldCum[k + 1] = oldCum[k] + (if (entries[k].op == '+') 0 else 1)
            newCum[k + 1] = newCum[k] + (if (entries[k].op == '-') 0 else 1)
        }
        val changed = entries.indices.filter { entries[it].op != ' ' }
        if (changed.isEmpty()) return ""
        val sb = StringBuilder()
        // A blank path prints a placeholder name without the a/ and b/ prefixes.
        val fileName = path.trim().ifBlank { "文件" }
        sb.append("--- ").append(if (path.isBlank()) fileName else "a/$fileName")
          .append("\n+++ ").append(if (path.isBlank()) fileName else "b/$fileName").append('\n')
        var k = 0
        while (k < changed.size) {
            // 把相邻改动（上下文会挨上）合成一块。
            val start = max(0, changed[k] - CONTEXT)
            var end = k
            // Changes at most 2 × CONTEXT entries apart share one hunk because their context
            // windows meet; for example, changes at entries 10 and 16 give one hunk over entries 7
            // to 19.
            while (end + 1 < changed.size && changed[end + 1] - changed[end] <= CONTEXT * 2) end++
            val stop = min(entries.size - 1, changed[end] + CONTEXT)
            k = end + 1
            // Line numbers are 1-based, but a side with no lines in the hunk reports the line
            // before it, so a new three-line file gives @@ -0,0 +1,3 @@.
            val oldStart1 = oldCum[start] + if (oldCum[stop + 1] - oldCum[start] > 0) 1 else 0
            val newStart1 = newCum[start] + if (newCum[stop + 1] - newCum[start] > 0) 1 else 0
            val oldLen = oldCum[stop + 1] - oldCum[start]
            val newLen = newCum[stop + 1] - newCum[start]
            sb.append("@@ -").append(oldStart1).append(',').append(oldLen)
              .append(" +").append(newStart1).append(',').append(newLen).append(" @@\n")
            for (x in start..stop) sb.append(entries[x].op).append(entries[x].text).append('\n')
        }
        // 整体文本按 TEXT_CAP 封顶。
        return CodeRunnerRules.clip(sb.toString(), TEXT_CAP).first
    }

    /** diff 文本上限（字符数）。 */
    private const val TEXT_CAP = 60_000
}
