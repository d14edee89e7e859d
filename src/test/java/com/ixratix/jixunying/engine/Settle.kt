package com.ixratix.jixunying.engine

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/** Waits until the engine's background work (a turn's wrap-up, the recorder) is done, so none of it writes after the test's folder is gone. */
fun Engine.settle() {
    runBlocking { withTimeoutOrNull(10_000) { while (scope.coroutineContext[Job]!!.children.any { it.isActive }) delay(20) } }
}
