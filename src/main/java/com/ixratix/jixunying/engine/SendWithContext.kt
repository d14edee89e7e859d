/*
 * Runs sendBody under an Engine.PhoneTurn context element when the command came from the phone,
 * and unchanged otherwise.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.Message
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext

internal suspend fun Engine.sendWithContext(
        c: Command.SendMessage,
        conv: Ref.ObjectRef<Conversation>,
        userMsg: Message,
        paths: List<String>,
) {
    // 手机发起的这一轮，用 PhoneTurn 标记协程上下文，其余情况不加任何上下文。
    withContext(if (c.fromPhone) Engine.PhoneTurn() else EmptyCoroutineContext) {
        // Anything sendBody starts with scope.launch takes scope's context, so that background
        // work does not carry PhoneTurn.
        sendBody(c, conv, userMsg, paths)
    }
}
