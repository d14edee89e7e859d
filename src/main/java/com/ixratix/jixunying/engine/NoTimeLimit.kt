/*
 * Marker element carried in a coroutine context; code can detect it via
 * coroutineContext[NoTimeLimit].
 */
package com.ixratix.jixunying.engine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** 协程上下文标记：带上它表示该任务不设时限。 */
class NoTimeLimit : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<NoTimeLimit>
}
