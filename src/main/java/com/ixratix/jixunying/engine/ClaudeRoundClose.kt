/*
 * Ends a Claude round by handing off to the process's close.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.ClaudeProcess

/** Claude 轮收尾：关进程。 */
class ClaudeRoundClose(private val proc: ClaudeProcess) {
    fun run() { proc.close() }
}
