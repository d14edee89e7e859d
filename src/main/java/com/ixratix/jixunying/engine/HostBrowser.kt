package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.CommandResult
import kotlinx.serialization.json.JsonObject

/** 经中枢操作的内置浏览器。 */
interface HostBrowser {
    /** 当前是否有中枢已连上。 */
    val online: Boolean
    /** 让中枢内置浏览器打开 [url]（[media]）。 */
    suspend fun listen(url: String, media: String): CommandResult
    /** 取 [url] 对应页面的快照。 */
    suspend fun page(url: String): JsonObject
}
