package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.Message

/** 这一人对触发消息说一言。 */
internal suspend fun Engine.runTurnReply(
    convId: String,
    member: Member,
    roundTrigger: Message,
): Message = reply(
    convId, member, roundTrigger.id, true, null,
)
