/*
 * Interleaves a coding turn's text with its tool steps into Said and Step entries; build walks the
 * steps in order, and buildSay emits the text between the cursor and each cut point.
 */
package com.ixratix.jixunying.model

/** 一次编码轮的时间线 —— 人说的话和工具干活按 content 里的位置夹着排。
 *  textAt 是工具出现时 content 的字符位置；小于 0 的工具不切分文字。 */
object CodeTimeline {
    /**
     * Example: content "  hi there", one step at textAt 2, lead 2, cut at 4 gives
     * Said("hi","start"), Step, Said("there", step id).
     */
    fun build(content: String, tools: List<ToolStep>): List<CodeEntry> {
        val lead = content.length - content.trimStart().length   // 首部空白的长度
        val out = mutableListOf<CodeEntry>()
        var cut = 0            // 已输出到 content 的位置
        var lastId = "start"   // 起始一段的"前一步"
        for (s in tools.filter { it.kind != "todo" }) {   // todo 步骤不进时间线
            // A step with textAt below 0 is still added, but it neither splits text nor becomes
            // the key.
            if (s.textAt >= 0) cut = buildSay(content, out, lastId, cut, minOf(s.textAt + lead, content.length))
            out.add(CodeEntry.Step(s))
            if (s.textAt >= 0) lastId = s.id
        }
        buildSay(content, out, lastId, cut, content.length)   // 剩下的一段
        return out
    }
    private fun buildSay(content: String, out: MutableList<CodeEntry>, lastId: String, cut: Int, end: Int): Int {
        if (end > cut) {
            val seg = content.substring(cut, end).trim()
            if (seg.isNotEmpty()) out.add(CodeEntry.Said(seg, lastId))
        }
        // maxOf keeps the cursor from moving back when a later textAt is smaller, so no text
        // repeats.
        return maxOf(cut, end)
    }
}
