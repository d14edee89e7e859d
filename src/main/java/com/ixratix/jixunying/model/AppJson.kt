/*
 * Shared Json settings: besides those, it omits null values, accepts lenient input and coerces
 * invalid values to defaults.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.json.Json

/** 全 app 共用的 Json：认不得的字段跳过，默认值也写出去。 */
val appJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
    coerceInputValues = true
    isLenient = true
}
