/*
 * Scans model reply text for JSON objects that name a registered tool, turns them into ToolCall
 * values, and returns the text with those blocks and their wrappers cut out. extract walks the
 * string, uses objectEnd to find each balanced brace span, parses it and lets toCall check its
 * shape and name. widen then grows each accepted span over an adjacent fence or tag, and the spans
 * are removed in order. When nothing qualifies the result is null, so callers keep the reply
 * unchanged.
 */
package com.ixratix.jixunying.engine

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * 兜底：部分模型即使拿到了 tools=[...]，也可能不用 API 级结构化 tool_calls，
 * 而是把调用写进正文——常见为 ```json 代码块，或裸 `<tool_call>{...}</tool_call>`，
 * 参数放在 `"arguments"` 里。此处识别这类文本、转成 ToolCall，让循环照常执行。
 *
 * 保守策略：只认"已登记工具名 + 形状明确的对象"，宁可漏判也不误判普通正文。
 */
internal object TextToolCalls {

    /** 紧贴在 `{` 正前方的开围栏/开标签，剥离时一并去掉 */
    private val WRAPPERS = listOf(Regex("```(?:json|JSON)?\\s*$"), Regex("<(tool_call|tools|function_call|tool)>\\s*$"))

    /**
     * 若能从 [content] 里提取出文本工具调用，返回 (调用列表, 剥离后的正文)；否则 null。
     */
    fun extract(content: String, names: Set<String>): Pair<List<ToolCall>, String>? {
        if (names.isEmpty() || '{' !in content) return null
        val calls = mutableListOf<ToolCall>()
        val ranges = mutableListOf<IntRange>()
        var i = 0
        while (i < content.length) {
            if (content[i] == '{') {
                // An unbalanced brace gives -1, so no parse is tried and the scan moves on one
                // character.
                val end = objectEnd(content, i)
                val obj: JsonObject? = if (end >= 0) {
                    runCatching { Json.parseToJsonElement(content.substring(i, end + 1)).jsonObject }.getOrNull()
                } else null
                // The id suffix comes from the count so far, so the first call is text_call_0 and
                // the next is text_call_1.
                val call = obj?.let { toCall(it, names, calls.size) }
                if (call != null) {
                    calls += call
                    ranges += widen(content, i, end) // 连带外围围栏/标签一起剥掉
                    // Jumping past end means braces nested inside an accepted call are never tried
                    // again.
                    i = end + 1
                    continue
                }
            }
            i++
        }
        if (calls.isEmpty()) return null

        val stripped = StringBuilder()
        var last = 0
        for (range in ranges) {
            // 相邻块扩出的范围可能相互重叠
            if (range.first > last) stripped.append(content, last, range.first)
            // maxOf keeps last from moving backward when a widened range overlaps the previous
            // one.
            last = maxOf(last, range.last + 1)
        }
        stripped.append(content.substring(last))
        // 剥离可能在相邻两个块之间留下一串多余空行
        val text = stripped.toString().replace(Regex("\n{3,}"), "\n\n").trim()
        return calls to text
    }

    /** 把 `{...}` 结构校验成一个可执行的文本工具调用；不像则 null。 */
    private fun toCall(obj: JsonObject, names: Set<String>, n: Int): ToolCall? {
        // Only the name and arguments are read from the inner object; the tool fallback still
        // reads the outer one.
        val target = obj["function"] as? JsonObject ?: obj // 兼容 {"function":{"name":...,"arguments":...}} 包裹
        // 优先读字符串形式的 name；没有时退而读外层对象的 tool（{"tool":"x",...}）。
        val name = ((target["name"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: (obj["tool"] as? JsonPrimitive)?.content) ?: return null
        if (name !in names) return null
        // A call with no argument key at all becomes "{}".
        val args = target["arguments"] ?: target["parameters"] ?: target["args"] ?: JsonObject(emptyMap())
        val argsJson = when (args) {
            is JsonObject -> args.toString()
            // 参数也可能是 JSON 字符串（`"arguments": "{\"title\":\"x\"}"`）；字符串内容本身须是 JSON 对象才算参数，
            // 解析失败按不认处理。
            is JsonPrimitive -> args.takeIf { it.isString }
                ?.content?.takeIf { raw ->
                    runCatching { Json.parseToJsonElement(raw) is JsonObject }.getOrDefault(false)
                } ?: return null
            else -> return null
        }
        return ToolCall("text_call_$n", name, argsJson)
    }

    // 找 [s[start]] 这个 '{' 配对的 '}'；JSON 字符串/转义感知。未配平返回 -1。
    private fun objectEnd(s: String, start: Int): Int {
        var depth = 0; var inStr = false; var esc = false
        for (k in start until s.length) {
            val c = s[k]
            if (inStr) {
                // The character after a backslash is skipped, so an escaped quote does not end the
                // string.
                when { esc -> esc = false; c == '\\' -> esc = true; c == '"' -> inStr = false }
            } else when (c) {
                '"' -> inStr = true
                '{' -> depth++
                '}' -> if (--depth == 0) return k
            }
        }
        return -1
    }

    // 若紧贴调用块外围有围栏/闭合标签，把起止往外扩一截（正文留干净、标签不残）
    private fun widen(s: String, start: Int, end: Int): IntRange {
        var st = start; var en = end
        val head = s.substring(0, start)
        WRAPPERS.forEach { w -> w.find(head)?.let { st = minOf(st, it.range.first) } }
        val tail = s.substring(end + 1)
        // For a tail "\n```" the match covers 0..3, so en becomes end + 4, the last backtick.
        Regex("^\\s*(```|</(tool_call|tools|function_call|tool)>)").find(tail)?.let { en = end + it.range.last + 1 }
        return st..en
    }
}
