/*
 * Re-runs reply for the previous message in the given mode. When the turn came from the phone, the
 * call runs inside an Engine.PhoneTurn coroutine context.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.Message
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.withContext

/**
 * 再次回答：来自电话时在 PhoneTurn 上下文中执行 reply，否则在空上下文中执行。
 */
internal suspend fun Engine.answerAgainTurn(
    fromPhone: Boolean,
    convId: String,
    current: Member,
    prev: Message,
    mode: String,
) {
    val ctx: CoroutineContext =
        if (fromPhone) Engine.PhoneTurn() else EmptyCoroutineContext
    withContext(ctx) {
        // Only prev.id is passed on, and the false and null arguments are fixed for every
        // re-answer.
        reply(convId, current, prev.id, false, null, mode)
    }
}
