package com.ixratix.jixunying.engine

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlin.jvm.internal.Ref

/** Records the mirror's status code and response body. */
internal suspend fun checkMirrorResponse(
    response: HttpResponse,
    code: Ref.IntRef,
    body: Ref.ObjectRef<String>,
) {
    // No status is rejected here; any code, including errors, is only recorded.
    code.element = response.status.value
    body.element = response.bodyAsText()
}
