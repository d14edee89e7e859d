/*
 * Waits for the given process to exit by calling waitExit with 5_000L.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.ClaudeProcess

private suspend fun awaitProcessExit(proc: ClaudeProcess) {
    proc.waitExit(5_000L)
}
