/*
 * Runs regenerateBody, adding Engine.PhoneTurn to the coroutine context only for phone turns and
 * leaving the context unchanged otherwise.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Message
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.withContext

/** 重新生成：来自手机的轮次带上 PhoneTurn 上下文再执行 */
internal suspend fun Engine.regenerate(fromPhone: Boolean, old: Message, prev: Message?, convId: String) = withContext(if (fromPhone) Engine.PhoneTurn() else EmptyCoroutineContext) {
    regenerateBody(old, prev, convId)
}
