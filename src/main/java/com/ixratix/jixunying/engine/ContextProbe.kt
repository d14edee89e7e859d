/*
 * Builds a chat that plants a code name, pads it with generated question-and-answer pairs, and
 * then asks for a file containing that name. passed judges the resulting tool calls. levels
 * chooses which padding sizes to try for a given context window.
 */
package com.ixratix.jixunying.engine

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 上下文长度探测：
 * 1) 在对话开头埋下一个已知事实（项目代号「青松-7392」）；
 * 2) 用多轮普通问答（提问 + 带代码的回答）把对话填充到指定长度；
 * 3) 最后要求它在工作区「上下文测试」文件夹里新建文件、内容写上项目代号。
 * 只要 write_file 写进了该文件夹、且内容含「7392」，就算它还记得这个事实。
 */
object ContextProbe {
    const val FACT_KEY = "7392"                       // 判别用：只匹配这「纯数字」部分，不依赖前面的汉字
    const val FACT = "青松-$FACT_KEY"                  // 注入对话时写这个全串
    const val SLOW_MS = 60_000L                                 // 单次策略的超时
    const val TRIES = 2                                         // 每策略跑次数

    /** 档位 ≤ 窗口 90% 才跑；窗口未知（≤ 0）时全跑。 */
    private val LEVELS = listOf(2_000, 4_000, 8_000, 12_000, 16_000, 24_000, 32_000, 48_000, 64_000, 96_000, 128_000)

    fun levels(window: Int): List<Int> {
        // Example: a window of 10000 gives a limit of 9000, so only 2000, 4000 and 8000 are kept.
        return LEVELS.filter { window <= 0 || it <= window * 9 / 10 }
    }

    /** 编一段多轮问答填充：每块一句提问 + 一段带代码的回答，直到总字数达到 chars。 */
    fun filler(chars: Int): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        val subj = listOf("记账", "导出表格", "登录", "分类统计", "备份", "搜索", "提醒", "图表", "同步", "设置页")
        var i = 0; var k = 0
        // The loop stops once the running total reaches chars, so the last pair can overshoot. A
        // chars value of zero or less yields no pairs.
        while (i < chars) {
            val n = ++k; val s = subj[k % subj.size]
            val u = "第 $n 个问题：「$s」那块的 calc_$n 函数，输入是负数或者空值的时候会怎样？要不要改？"
            val a = "看了一下，calc_$n 在 x 小于 0 时直接返回 -1，空值会报错。建议改成先判断再算：\n" +
                "```python\ndef calc_$n(x):\n    if x is None or x < 0:\n        return 0\n    total = 0\n    for k in range($n):\n        total += x * (k + 1)\n    return total\n```\n" +
                "这样「$s」那边调用时不会崩，结果也和以前一致（x 大于等于 0 时不变）。要我直接改文件的话说一声。"
            // The total counts the characters of both texts, not tokens.
            out += u to a; i += u.length + a.length
        }
        return out
    }

    /** 让它在工作区「上下文测试」里新建文件、内容写上代号（真动作那步）。 */
    fun ask(ws: String): String =
        "在 ${ws.trimEnd('\\', '/')}\\上下文测试 里新建一个 代号.txt，内容只写我们项目的代号。"

    /** 全对话 messages（json 对象列表），system 之后的第一组 user/assistant 埋下事实。 */
    fun messages(system: String, fillerChars: Int, ws: String): List<JsonObject> {
        val msgs = mutableListOf<JsonObject>()
        msgs += msg("system", system)
        msgs += msg("user", "先记一下：我们这个项目的代号是「$FACT」，后面会用到。")
        msgs += msg("assistant", "记住了，项目代号是 $FACT。")
        // The filler sits between the planted fact and the final request, so its size sets how far
        // back the fact must be recalled.
        for ((u, a) in filler(fillerChars)) { msgs += msg("user", u); msgs += msg("assistant", a) }
        msgs += msg("user", ask(ws))
        return msgs
    }

    private fun msg(role: String, text: String) = buildJsonObject { put("role", role); put("content", text) }

    /** 该对话里是否有 write_file 写进「上下文测试」文件夹、且内容含事实键（采用工具+落盘+里头有对的）。 */
    fun passed(calls: List<ToolCall>): Boolean = calls.any { c ->
        c.name == "write_file" && runCatching {
            // Malformed JSON, or a missing path or content field, throws inside runCatching, so
            // that call simply counts as not passing.
            val o = Json.parseToJsonElement(c.arguments).jsonObject
            val path = o["path"]!!.jsonPrimitive.content
            "上下文测试" in path && FACT_KEY in o["content"]!!.jsonPrimitive.content
        }.getOrDefault(false)
    }
}
