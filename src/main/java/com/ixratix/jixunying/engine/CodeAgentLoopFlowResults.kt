/*
 * Runs all checkers of one round concurrently and gathers their replies.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.CodeBackup
import com.ixratix.jixunying.model.CodeSpec
import com.ixratix.jixunying.model.Message

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loopFlowResults(
    checkers: List<String>, agent: CodeAgent, convId: String, msg: Message, task: Message,
    dev: String, round: Int, cur: CodeSpec, backup: CodeBackup,
): List<Pair<String, String>> {
    // Each checker starts as an async child of the receiver scope before any of them is awaited.
    val jobs = checkers.map { checker ->
        async { loopFlowChecker(checker, agent, convId, msg, task, dev, round, cur, backup) }
    }
    // Results keep the checkers' list order; an empty list gives an empty result.
    return jobs.map { it.await() }
}
