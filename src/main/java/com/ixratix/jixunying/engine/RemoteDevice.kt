/*
 * The device id that this round's operations target, carried as a coroutine context element.
 */
package com.ixratix.jixunying.engine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * 本轮操作指向的设备 —— 挂在协程上下文里，跟 [RoleChanges] 同一机制。
 */
class RemoteDevice(val id: String) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<RemoteDevice>
}
