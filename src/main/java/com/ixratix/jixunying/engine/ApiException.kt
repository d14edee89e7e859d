package com.ixratix.jixunying.engine

/** HTTP 错误：状态码、响应体，以及可选的重试等待毫秒数。 */
open class ApiException(val status: Int, val body: String, val retryAfterMs: Long? = null)
    : Exception("HTTP $status：${body.take(400)}")
