/*
 * Digests videos in each added message, then calls digestRecentMade for the conversation, before
 * running the turn.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Message

internal suspend fun channelTurn( added: List<Message>, engine: Engine, convId: String, userMsg: Message ): List<Message> {
    added.forEach { engine.digestVideosIn(it) }
    engine.digestRecentMade(convId)
    return engine.runTurn(convId, userMsg)
}
