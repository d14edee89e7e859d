/*
 * Routes a SendMessage command: a video or drawing request goes straight to its direct handler and
 * returns; otherwise the message is digested, a turn runs, and follow-up work starts.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.Message
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

internal suspend fun Engine.sendBody(
        c: Command.SendMessage,
        conv: Ref.ObjectRef<Conversation>,
        userMsg: Message,
        paths: List<String>,
) {
    if (c.makeVideo) {
        // makeVideo is checked before drawImage, so it wins when both are set; only the trimmed
        // text before PATHS_MARK goes in as the prompt.
        videoDirect(conv.element.id, userMsg, c.text.substringBefore(PATHS_MARK).trim(), paths)
        return
    }
    if (c.drawImage) {
        drawDirect(conv.element.id, userMsg)
        return
    }
    // 先消化这条消息里的视频。
    digestVideosIn(userMsg)
    // 再消化最近做好的成品。
    digestRecentMade(conv.element.id)
    // 跑这一轮对话。
    runTurn(conv.element.id, userMsg)
    // 收尾在后台跑，不阻塞本轮。
    scope.launch { sendKickoff(conv) }
    // This runs right after sendKickoff is launched, without waiting for it to finish.
    kickEmbedding()
}
