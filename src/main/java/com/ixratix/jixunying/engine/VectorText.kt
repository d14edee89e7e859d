/*
 * Strips every <think>…</think> block and splits the remaining text into overlapping pieces of at
 * most PART characters, cutting just after sentence-ending punctuation where it can.
 */
package com.ixratix.jixunying.engine

import kotlin.text.Regex

object VectorText {
    const val OVERLAP = 50
    const val PART = 500
    private val think = Regex("<think>[\\s\\S]*?</think>")

    fun clean(text: String): String =
        think.replace(text, "").trim()

    fun chunks(text: String): List<String> {
        val s = clean(text)
        if (s.isBlank()) return emptyList()
        val parts = mutableListOf<String>()
        var start = 0
        while (start < s.length) {
            var end = minOf(s.length, start + PART)
            if (end < s.length) {
                // 在后半段内向前找句末标点，尽量按整句切分
                val lo = start + PART / 2
                var pos = end
                while (pos > lo) {
                    if (s[pos - 1] in "。！？；!?;\n") {
                        end = pos
                        break
                    }
                    pos--
                }
            }
            val p = s.substring(start, end).trim()
            if (p.isNotEmpty()) parts += p
            if (end >= s.length) break
            // The next piece starts OVERLAP characters before the cut, and start + 1 guarantees
            // progress; for example, a cut at 480 makes the next start 430.
            start = maxOf(end - OVERLAP, start + 1)
        }
        return parts
    }
}
