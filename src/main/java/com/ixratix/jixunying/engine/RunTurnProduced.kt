/*
 * Runs one reply per target member concurrently for the round trigger and returns the messages in
 * target order.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.Message
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** targets 这一堆全部说完（同一堆里，并行不串行）。 */
internal suspend fun Engine.runTurnProduced(
    targets: List<Member>,
    convId: String,
    roundTrigger: Message,
): List<Message> = coroutineScope {
    // If one reply fails, the scope cancels the others and rethrows.
    targets.map { member ->
        async { runTurnReply(convId, member, roundTrigger) }
    }.awaitAll()
}
