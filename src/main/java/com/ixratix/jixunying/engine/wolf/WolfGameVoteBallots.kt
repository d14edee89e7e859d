/*
 * Gathers one ballot per voter concurrently, waits for all, and returns them in voter order; a
 * failing ballot still counts as a vote for the first candidate.
 */
package com.ixratix.jixunying.engine.wolf

import com.ixratix.jixunying.model.WolfSeat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** 每个投票者并发投出一票，全部收齐后返回。 */
internal suspend fun CoroutineScope.voteBallots(voters: List<WolfSeat>, game: WolfGame,
    day: Int, ask: String, human: String, candidates: List<Int>): List<Pair<Int, Int>> =
    voters.map { s -> async {
        // Each result pairs the voter's seat number with a target; with no candidates the fallback
        // target is 0.
        try { voteBallot(s, game, day, ask, human, candidates) }
        catch (_: Throwable) { s.no to (candidates.firstOrNull() ?: 0) } // 出错时仍记一票
    } }.awaitAll()
