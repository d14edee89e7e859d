/*
 * Holds one review comment on a diff and joins a list of them into the body of a revision task.
 * newLineOf maps an index in unified-diff lines to a line number in the new file, which suits the
 * line field.
 */
package com.ixratix.jixunying.ui

/** 对 diff 中某一处的一条评论：文件路径、新文件中的行号、那段代码和评论内容 */
internal class DiffComment(val path: String, val line: Int, val code: String, val note: String) {

    companion object {
        /** 把一组评论拼成一条修改任务的正文 */
        fun task(list: List<DiffComment>): String {
            val sb = StringBuilder()
            sb.append("按下面这些评论再改一版（评论写在你刚才改过的地方）：\n")
            for (c in list) {
                sb.append("- ").append(c.path)
                    .append(if (c.line > 0) " 第 ${c.line} 行" else "")
                // The code excerpt is trimmed and capped at 120 characters.
                sb.append("「").append(c.code.trim().take(120)).append("」")
                sb.append("：").append(c.note.trim()).append('\n')
            }
            return sb.toString()
        }

        /** diff 行列表中下标 idx 处对应新文件的第几行；idx 超出时按最后一行算，没有行可数时返回 0 */
        fun newLineOf(lines: List<String>, idx: Int): Int {
            var n = 0
            var i = 0
            // Counts from index 0 through idx inclusive. An empty list or a negative idx skips the
            // loop and returns 0.
            while (i <= idx.coerceAtMost(lines.lastIndex)) {
                val s = lines[i]
                when {
                    // Example: "@@ -3,4 +10,6 @@" sets n to 9, so the next counted line is 10.
                    s.startsWith("@@") -> Regex("""\+(\d+)""").find(s)?.groupValues?.get(1)
                        ?.toIntOrNull()?.let { n = it - 1 }
                    // Checked before the "-" case because "---" also starts with "-".
                    s.startsWith("+++") || s.startsWith("---") -> Unit
                    s.startsWith("-") -> Unit                // 删除行不占新文件的行
                    else -> n++                              // 上下文行与新增行各占一行
                }
                i++
            }
            return n
        }
    }
}
