/*
 * Suspends until wake completes, then returns true.
 */
package com.ixratix.jixunying.engine

import kotlinx.coroutines.CompletableDeferred

internal suspend fun chatPatiently(wake: CompletableDeferred<Unit>): Boolean {
    wake.await()
    return true
}
