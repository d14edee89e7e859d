/*
 * Sleeps until the stored resume time, clears it, then adds and submits a user message asking the
 * agent to finish the interrupted work.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.CodeSpec
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.Role

import kotlinx.coroutines.delay

/** 等到 resumeAt 再醒来，清掉 resumeAt，发一条接着做的消息并提交。 */
internal suspend fun CodeAgent.resumePending(spec: CodeSpec, c: Conversation) {
    try {
        // A resumeAt already in the past gives a negative wait, which is clamped to zero so the
        // resume happens at once.
        delay((spec.resumeAt - host.now()).coerceAtLeast(0L))
    } catch (t: Throwable) {
        // 等待被打断时也要清掉 resumeAt
        host.updateCode(c.id) { it.copy(resumeAt = 0L) }
        // Rethrowing lets cancellation propagate, and no resume message is sent.
        throw t
    }
    host.updateCode(c.id) { it.copy(resumeAt = 0L) }
    val note = Message(
        id = host.newId(),
        conversationId = c.id,
        role = Role.USER,
        senderId = "user",
        content = "（额度恢复了，接着刚才没做完的事做完；做完了汇报做了什么、还剩什么。）",
        createdAt = host.now(),
    )
    host.addMessage(note)
    submit(c.id, note)
}
