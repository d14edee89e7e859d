package com.ixratix.jixunying.engine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** 协程上下文标签：这段里的模型用量记在哪一类（chat / code / test / addressing…）、哪个对话名下。 */
class UsageTag(val cat: String, val convId: String = "") : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<UsageTag>
}
