package com.ixratix.jixunying.engine.wolf

import com.ixratix.jixunying.engine.Json
import kotlinx.serialization.json.JsonObject

// 从 AI 的回复里拆出 <想法>、<发言>、<技能> 和 JSON 各部分：
//   - 先截掉 </think> 之前的内容
//   - JSON 从第一个 '{' 起逐个尝试到最后一个 '}'，能解析成对象就用它
//   - 找不到 JSON 就返回 null
object WolfParse {

    // 取 "</think>" 后面那段(有的话)。
    fun clean(raw: String) = raw.substringAfter("</think>", raw)

    // 从原始文本拆出 JSON 对象，和 <想法> 正文。
    // 返回 (想法正文, JSON对象?)；JSON 解不出就是 null。
    fun split(raw: String): Pair<String, JsonObject?> {
        // 把 "27号" 这种数字带 '号' 后缀预处理成 27
        val s = raw.replace(Regex("""(:\s*)(\d+)\s*号(?=\s*[,}])"""), "$1$2")
        val raw = clean(s)
        // 想法正文：<想法>…</想法> 里的内容
        val mindTxt = Regex("""<想法>([\s\S]*?)</想法>""")
            .find(raw)?.groupValues?.get(1)?.trim() ?: ""
        // The thought block is blanked before the search, so braces inside it are never taken as
        // JSON.
        val body = Regex("""<想法>([\s\S]*?)</想法>""").replace(raw, " ")
        // JSON：从第一个 '{' 起，截到最后一个 '}' 尝试解析；不成就换下一个 '{'。
        val lb = body.lastIndexOf('{')
        var f = body.indexOf('{'); var obj: JsonObject? = null
        // The end is always the last '}'. Each failed parse moves the start to the next '{'. When
        // no '{' is left, indexOf gives -1 and the loop ends with null.
        while (f in 0..lb) {
            val e = body.lastIndexOf('}')
            if (e > f) {
                val parsed = runCatching { Json.parse(body.substring(f, e + 1)) as? JsonObject }.getOrNull()
                if (parsed != null) { obj = parsed; break }
            }
            f = body.indexOf('{', f + 1)
        }
        return mindTxt to obj
    }

    // 发言：优先 <发言>…</发言>（没闭合就截到结尾）；没有就退回去掉 <想法> 后的残留。
    fun speech(raw: String): Pair<String, String> {
        // The skill block is removed first so the fallback speech never contains it.
        val cleaned = clean(raw).replace(Regex("""<技能>[\s\S]*?</技能>"""), "")
        val mind = Regex("""<想法>([\s\S]*?)</想法>""").find(cleaned)?.groupValues?.get(1)?.trim() ?: ""
        val spoken = Regex("""<发言>([\s\S]*?)(</发言>|$)""").find(cleaned)?.groupValues?.get(1)?.trim()
            ?: Regex("""<想法>[\s\S]*?</想法>""").replace(cleaned, "").trim()
        return mind to spoken
    }
    // 技能意图（取 <技能>…</技能> 里的内容）：
    //   返回 (意图, 目标编号)：意图 ∈ {duel(决斗,有编号) · whiteExplode(带走,有编号) · explode(自爆,无编号) · ""}。
    fun skill(raw: String): Pair<String, Int> {
        val cleaned = clean(raw)
        val body = Regex("""<技能>([\s\S]*?)</技能>""").find(cleaned)?.groupValues?.get(1)?.trim()
            ?: return "" to 0
        // The first number in the block is used. None, or one too large for Int, gives 0.
        val target = Regex("""\d+""").find(body)?.value?.toIntOrNull() ?: 0
        // 按 决斗 > 带走 > 自爆 的顺序判断
        return when {
            "决斗" in body -> "duel" to target
            "带走" in body -> "whiteExplode" to target
            "自爆" in body -> "explode" to 0
            else -> "" to 0
        }
    }
}
