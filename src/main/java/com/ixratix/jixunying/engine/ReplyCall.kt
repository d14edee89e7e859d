/*
 * Starts one model call as an async job in the given scope and registers that job in liveCalls
 * under "convId/messageId" so it can be cancelled from outside. It then waits for the result.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.ModelInfo
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.SearchSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** 单次模型调用：作为独立协程登记到 liveCalls（可被取消），结束后摘除。 */
internal suspend fun Engine.replyCall(
    scope: CoroutineScope, convId: String, convMsg: Message,
    provider: ProviderConfig, model: ModelInfo,
    working: List<JsonObject>, member: Member,
    declaredTools: JsonArray, extra: JsonObject,
    onSources: (List<SearchSource>) -> Unit, thinking: JsonObject,
): ChatResult {
    val job = scope.async {
        chatCall(convId, convMsg, provider, model, working, member, declaredTools, extra, onSources, thinking)
    }
    liveCalls["$convId/${convMsg.id}"] = job
    // Because the removal is in finally, it runs even when await throws or the job is cancelled,
    // so the entry does not stay behind after the call ends.
    return try { job.await() } finally { liveCalls.remove("$convId/${convMsg.id}") }
}
