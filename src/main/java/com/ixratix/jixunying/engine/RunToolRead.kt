package com.ixratix.jixunying.engine

import kotlinx.serialization.json.JsonObject

/** 读：把请求交给宿主执行。 */
internal suspend fun runToolRead(host: HostBrowser, url: String): JsonObject = host.page(url)
