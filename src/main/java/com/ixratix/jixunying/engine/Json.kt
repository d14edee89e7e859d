/*
 * Parses text with the app's shared Json settings and reads string fields from JSON objects,
 * treating missing, JsonNull and non-primitive values as null.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.appJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** 把文本解析成 JSON 元素（不合法时抛出）。 */
object Json {
    fun parse(text: String): JsonElement = appJson.parseToJsonElement(text)
}

/** 对象 [o] 里 [key] 的字符串值；没有或不是原始值为 null。 */
fun str(o: JsonObject, key: String): String? = (o[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/**
 * Needed because this extension and the top-level str share one JVM signature.
 */
@JvmName("strOf")
fun JsonObject.str(key: String): String? = str(this, key)
