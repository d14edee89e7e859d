/*
 * Finds the JSON object inside a model reply, looking only after any closing think tag, and
 * returns null when nothing parses to an object.
 */
package com.ixratix.jixunying.engine

import kotlinx.serialization.json.JsonObject

/** 从模型回复里取出 JSON 对象：跳过 </think> 之前的内容，取首个 '{' 到最后一个 '}'；解析失败或不是对象就是 null */
fun jsonObjectIn(raw: String): JsonObject? {
    val s = raw.substringAfter("</think>", raw)
    val start = s.indexOf('{')
    val end = s.lastIndexOf('}')
    if (start < 0 || end <= start) return null
    return runCatching { Json.parse(s.substring(start, end + 1)) as? JsonObject }.getOrNull()
}
