package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Message

/** 本轮表态判定；calledBy 传一份快照。 */
internal suspend fun Engine.runTurnJudge(
    convId: String,
    roundTrigger: Message,
    round: List<Message>,
    independent: Set<String>,
    calledBy: Map<String, String>,
) = judgeStances(
    convId, roundTrigger, round, independent,
    calledBy.toMap(),
)
