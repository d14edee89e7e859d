/*
 * Stores the GitHub response body in the caller's holder, then throws for 404, for 403 or 429, and
 * for any other non-2xx status.
 */
package com.ixratix.jixunying.engine

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlin.jvm.internal.Ref

/** Reads the GitHub response body and turns error statuses into exceptions. */
internal suspend fun checkGithubResponse(
    response: HttpResponse,
    body: Ref.ObjectRef<String>,
) {
    // The body is set before any status check, so the caller keeps it even when an exception
    // follows.
    body.element = response.bodyAsText()
    when {
        response.status.value == 404 ->
            error("GitHub 上还没有发行版")

        response.status.value == 403 || response.status.value == 429 ->
            error("GitHub 说查得太勤了，过一会儿再查（不登录每小时 60 次）")

        // This branch only sees statuses other than 404, 403 and 429; for example, 500 throws
        // ApiException carrying the stored body.
        response.status.value !in 200..299 ->
            throw ApiException(response.status.value, body.element)
    }
}
