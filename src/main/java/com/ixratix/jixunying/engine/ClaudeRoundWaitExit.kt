/*
 * Waits on the process, passing a fixed limit of 5000 to waitExit.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.ClaudeProcess

/** Claude 轮收尾：等 CLI 退出。 */
class ClaudeRoundWaitExit(private val proc: ClaudeProcess) {
    fun run() { proc.waitExit(5000) }
}
