/*
 * Closes the given process, passing on whatever its close call returns.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.ClaudeProcess

private suspend fun closeProcess(proc: ClaudeProcess) = proc.close()
