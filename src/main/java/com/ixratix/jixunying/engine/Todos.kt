package com.ixratix.jixunying.engine

/**
 * 待办清单：把模型给出的清单整理成规范格式，并生成更新后的回执文本。
 * 行首状态：[x] 做完 / [>] 正在做 / [ ] 没做。
 */
object Todos {

    /** 待办清单的使用说明。 */
    const val DESC =
        "把这次任务拆成几步列成待办清单，用户能看到你做到哪一步。" +
            "一行一项，开头写状态：[x] 做完 / [>] 正在做 / [ ] 没做。" +
            "开始做多步任务时先列一次，每做完一步再调一次更新（整张清单重写）。" +
            "只有一两步的小事不用列。"

    /** 清洗模型给出的每一行，凑成规范清单；最多保留 30 项，没有有效项时返回空串。 */
    fun normalize(raw: String): String {
        val out = mutableListOf<String>()
        for (line0 in raw.lines()) {
            // Strips one leading "-" and then one "*", so bullets like "- [ ] a" reach the regex
            // as "[ ] a".
            val line = line0.trim().removePrefix("-").removePrefix("*").trim()
            if (line.isEmpty()) continue
            val m = Regex("^\\[(.?)\\]\\s*(.*)$").find(line)
            // A line with no bracket keeps its whole text as the body and defaults to the not-done
            // status.
            val (st0, body) = if (m == null) " " to line else m.groupValues[1] to m.groupValues[2]
            val low = st0.lowercase()
            // Lowercasing lets "X" count as done, so "- [X] build" becomes "[x] build".
            val st = when (st0) {
                "*", "-", ">", "~" -> ">"
                "x", "√", "✓" -> "x"
                else -> if (low in listOf("*", "-", ">", "~")) ">"
                else if (low in listOf("x", "√", "✓")) "x"
                else " "
            }
            // A line with only a bracket, such as "[x]", has no body and is dropped.
            if (body.isBlank()) continue
            out.add("[$st] ${body.trim()}")
        }
        // The cap applies after filtering, so up to 30 valid items survive.
        return out.take(30).joinToString("\n")
    }

    /** 待办清单更新后的回执文本：总项数和做完的项数。 */
    fun reply(lines: String): String {
        val rows = lines.lines().filter { it.isNotBlank() }
        val done = rows.count { it.startsWith("[x]") }
        return "待办清单更新了：${rows.size} 项，做完 $done 项。"
    }
}
