/*
 * One-shot debug trigger that waits for the open conversation's AI reply, then reads it aloud.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.client.Backend
import com.ixratix.jixunying.model.MsgStatus
import com.ixratix.jixunying.model.Role
import kotlinx.coroutines.flow.first

/** debugDialog=="speak" 时：等当前会话出现非空 AI 回复 → 朗读最新一条已完成的 AI 正文（去掉 think 部分）。 */
suspend fun speakLatestReply(ctl: AppController, backend: Backend) {
    if (ctl.debugDialog != "speak") return
    // Reset before suspending, so the trigger fires only once.
    ctl.debugDialog = ""
    val id = ctl.currentConvId ?: return
    // Resumes as soon as any AI message has text, even if it is still streaming.
    val msgs = backend.store.messages.first { it[id]?.any { m -> m.role == Role.AI && m.content.isNotBlank() } == true }[id].orEmpty()
    // Returns without reading if no AI reply has finished yet.
    val last = msgs.lastOrNull { m -> m.role == Role.AI && m.content.isNotBlank() && m.status == MsgStatus.DONE } ?: return
    ctl.speech.read(last.id, splitThink(last.content).first)
}
