/*
 * A context element that carries a callback for streamed chunks tagged by call. Its Key finds it
 * through coroutineContext[HostChatParts].
 */
package com.ixratix.jixunying.engine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** 协程上下文元素：携带流式分片回调 [onPart]。 */
internal class HostChatParts(val onPart: (call: String, chunk: String) -> Unit) :
    AbstractCoroutineContextElement(HostChatParts) {
    companion object Key : CoroutineContext.Key<HostChatParts>
}
