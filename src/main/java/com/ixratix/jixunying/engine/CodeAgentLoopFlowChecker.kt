/*
 * Asks one checker role, through assignRole, about a round's developer output and returns the
 * checker name paired with its reply.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.CodeBackup
import com.ixratix.jixunying.model.CodeSpec
import com.ixratix.jixunying.model.Message

import kotlin.Pair

/** 让一个复核角色审查或测试这一轮开发交回的改动。 */
internal suspend fun loopFlowChecker(
    checker: String, agent: CodeAgent, convId: String, msg: Message, task: Message,
    dev: String, round: Int, cur: CodeSpec, backup: CodeBackup,
): Pair<String, String> {
    // Only the exact name "review" gets a review request; any other checker name is asked to test.
    val what = if (checker == "review") "审查这一轮的改动" else "按这个任务测一下这一轮的改动"
    val ask = "用户的任务：\n${task.content}\n\n开发交回的：\n$dev\n\n请$what。"
    val title = "第 $round 轮"
    val text = agent.assignRole(convId, msg.id, checker, ask, title, cur, backup, true)
    return checker to text
}
