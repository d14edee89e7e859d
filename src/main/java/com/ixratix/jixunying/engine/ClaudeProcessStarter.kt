/*
 * Builds a ClaudeProcess that runs cmd in the spec's folder, using an environment made from the
 * current process environment plus the proxy setting.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.ClaudeCli
import com.ixratix.jixunying.engine.code.ClaudeProcess
import com.ixratix.jixunying.model.CodeSpec
import com.ixratix.jixunying.model.Settings

import java.io.File

/** 轮内启动 CLI。 */
class ClaudeProcessStarter(
    private val cmd: List<String>,
    private val cur: CodeSpec,
    private val settings: Settings,
) {
    /**
     * Any exception thrown while building the environment or the process becomes a failed Result
     * instead of escaping.
     */
    fun start(): Result<ClaudeProcess> = runCatching {
        ClaudeProcess(cmd, File(cur.folder), ClaudeCli.env(System.getenv(), settings.proxy))
    }
}
