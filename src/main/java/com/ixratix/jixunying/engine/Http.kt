/*
 * Caches one OkHttp-backed Ktor client per trimmed proxy string and reuses it; also lifts a single
 * request's time limits and reads upstream retry-wait headers.
 */
package com.ixratix.jixunying.engine

import io.ktor.client.HttpClient
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.Url
import java.util.concurrent.ConcurrentHashMap

/** 共用的 HTTP 客户端：按代理地址（空 = 直连）各建一个，之后复用。 */
object Http {
    private val clients = ConcurrentHashMap<String, HttpClient>()

    /**
     * Null and blank both key the direct client; trimming first makes padded and unpadded proxy
     * strings share one client.
     */
    fun client(via: String?): HttpClient = clients.getOrPut(via?.trim().orEmpty()) {
        val p = via?.trim().orEmpty()
        HttpClient(OkHttp) {
            expectSuccess = false
            install(HttpTimeout) { connectTimeoutMillis = 20_000; requestTimeoutMillis = 600_000; socketTimeoutMillis = 180_000 }
            if (p.isNotEmpty()) engine {
                // A scheme starting with socks, in any case, gives a SOCKS proxy from host and
                // port; otherwise the whole URL is used as an HTTP proxy.
                proxy = Url(p).let { if (p.startsWith("socks", true)) ProxyBuilder.socks(it.host, it.port) else ProxyBuilder.http(it) }
            }
        }
    }
}

/** 协程上下文带 [NoTimeLimit] 时，这次请求不设时间上限。 */
fun HttpRequestBuilder.noTimeLimit(unlimited: Boolean) {
    if (unlimited) timeout { requestTimeoutMillis = Long.MAX_VALUE; socketTimeoutMillis = Long.MAX_VALUE }
}

/** 上游要求的等待毫秒数：先看 retry-after-ms，再看 Retry-After（秒）；都没有为 null。 */
fun retryAfterHeader(ms: String?, seconds: String?): Long? =
    ms?.trim()?.toDoubleOrNull()?.toLong() ?: seconds?.trim()?.toDoubleOrNull()?.let { (it * 1000).toLong() }
