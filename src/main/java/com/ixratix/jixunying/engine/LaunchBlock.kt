/*
 * Hands a suspend block to the engine's scope and returns at once, keeping no handle to the job.
 */
package com.ixratix.jixunying.engine

import kotlinx.coroutines.launch

/** 后台执行一段挂起逻辑。 */
internal fun Engine.launchBlock(block: suspend () -> Unit) {
    scope.launch { block() }
}
