/*
 * Runs one Claude coding turn for a conversation and settles its reply message. When commanding,
 * it opens a commander session whose seats route calls to loopClaudeSession, writes the MCP file
 * from portSetup, and closes the session in finally. A stale external session is cleared and the
 * round rerun once. A quota hit while unattended sleeps until reset and resumes, up to six times,
 * summing usage from every round.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.CodeBackup
import com.ixratix.jixunying.engine.code.Commander
import com.ixratix.jixunying.model.CodeSpec
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.MsgStatus
import com.ixratix.jixunying.model.Role
import com.ixratix.jixunying.model.TeamSeat
import com.ixratix.jixunying.model.Usage
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// 写码模型是 Claude 的一轮：接着 externalSession 续会话；会话失效就清空它另起一轮；
// 撞了额度且无人值守，就标上恢复时刻、等到点接着做。
internal suspend fun CodeAgent.loopClaude(
    scope: CoroutineScope,
    commanding: Boolean,
    spec: CodeSpec,
    mcp: Ref.ObjectRef<File?>,
    convId: String,
    msg: Message,
    task: Message,
    exe: File,
    instr: File,
    backup: CodeBackup,
    port: Int?,
): Message {
    // Each team seat is registered as a role and label pair, and the lambda forwards every seat
    // call's role, task and name to loopClaudeSession.
    val session: Commander.Session? = if (commanding) commander.open(
        scope,
        spec.team.map { it.role to seatLabel(it) },
    ) { role, task, name -> loopClaudeSession(convId, msg, spec, backup, role, task, name) } else null
    try {
        // The result goes into mcp.element so that every later claudeRound call gets it.
        if (session != null) mcp.element = withContext(Dispatchers.IO) { portSetup(port, session) }
        // 各轮用量累加在这里
        val sum = Ref.ObjectRef<Usage>()
        // 带上次的会话 id 接着续
        var res = claudeRound(convId, msg.id, task, spec, exe, spec.externalSession, instr, backup, mcp = mcp.element)
        sum.element = res.usage
        // 会话失效：清掉会话 id，另起新会话重跑一轮
        if (res.stale) {
            host.updateCode(convId) { it.copy(externalSession = "") }
            val extra = claudeRound(convId, msg.id, task, spec, exe, "", instr, backup, mcp = mcp.element)
            // Usage from the stale attempt is kept, so the total counts both rounds field by
            // field.
            sum.element = sum.element.let { a -> Usage(a.prompt + extra.usage.prompt, a.completion + extra.usage.completion, a.cached + extra.usage.cached, a.millis + extra.usage.millis) }
            res = extra
        }
        // 撞了额度且无人值守：注明恢复时刻，等到点再接着做，最多 6 次
        var lt = 0
        while (res.limited && unattended(convId) && lt < 6) {
            lt++
            val anchor = res.msgId.ifBlank { msg.id }
            // If resetAt is already past, for example now is 1_000_000, the wait falls back to now
            // plus 1_800_000 ms; limitMarginMs is added in both cases.
            val at = (if (res.resetAt > host.now()) res.resetAt else host.now() + 30L * 60_000) + CodeAgent.limitMarginMs
            host.updateCode(convId) { it.copy(resumeAt = at) }
            host.updateMessage(convId, anchor) { it.copy(content = ("${it.content.trim()}\n\n（Claude 额度用完了，北京时间 ${beijingClock(at)} 前后恢复，到点自动接着做。）").trim()) }
            delay(max(0L, at - host.now()))
            // resumeAt is cleared after the wait so the conversation no longer shows a pending
            // resume.
            host.updateCode(convId) { it.copy(resumeAt = 0L) }
            // The spec is read again after the wait so the resumed round uses the current
            // externalSession.
            val cur = host.state.conversation(convId)?.code ?: spec
            val again = Message(host.newId(), convId, Role.USER, "user", "（额度恢复了，接着刚才没做完的事做完；做完了汇报做了什么、还剩什么。）", createdAt = host.now())
            res = claudeRound(convId, anchor, again, cur, exe, cur.externalSession, instr, backup, mcp = mcp.element)
            sum.element = sum.element.let { a -> Usage(a.prompt + res.usage.prompt, a.completion + res.usage.completion, a.cached + res.usage.cached, a.millis + res.usage.millis) }
        }
        // 收掉还没回结果的派单，在回复尾巴上注明
        val co = session?.let { commander.close(it.token) }.orEmpty()
        val tail = if (co.isEmpty()) "" else "\n\n（" + co.joinToString("、") { "${it.id} ${TeamSeat.label(it.role)}：${it.name}" } + " 没等到结果这一轮就结束了，已经停下。）"
        val anchor = res.msgId.ifBlank { msg.id }
        return host.updateMessage(convId, anchor) {
            when {
                // On error, the content and tail note are left as they are.
                res.error != null -> it.copy(status = MsgStatus.ERROR, error = res.error, usage = sum.element)
                else -> it.copy(content = (it.content.trim() + tail).trim(), status = MsgStatus.DONE, usage = sum.element)
            }
        }
    } finally {
        session?.let { commander.close(it.token) }
    }
}
