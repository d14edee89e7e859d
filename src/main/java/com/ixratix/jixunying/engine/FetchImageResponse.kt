/*
 * Sends a GET to the given URL with a fixed browser User-Agent and the caller's Referer, and
 * returns the response.
 */
package com.ixratix.jixunying.engine

import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse

suspend fun fetchImageResponse(url: String, referer: String): HttpResponse {
    val client = Http.client(null)
    val request = io.ktor.client.request.HttpRequestBuilder().apply {
        url(url)
        header(io.ktor.http.HttpHeaders.Referrer, referer)
        header(io.ktor.http.HttpHeaders.UserAgent, "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/140.0 Safari/537.36")
        method = io.ktor.http.HttpMethod.Get
    }
    // The request is built by hand and then run as an HttpStatement on the client returned by
    // Http.client(null).
    val statement = io.ktor.client.statement.HttpStatement(request, client)
    return statement.execute()
}
