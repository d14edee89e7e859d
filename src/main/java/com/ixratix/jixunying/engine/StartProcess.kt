/*
 * Launches the command in the spec's folder with the environment ClaudeCli builds from the
 * system's and the proxy setting. Any failure comes back inside the Result.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.ClaudeCli
import com.ixratix.jixunying.engine.code.ClaudeProcess
import com.ixratix.jixunying.model.CodeSpec
import com.ixratix.jixunying.model.Settings

import java.io.File

internal suspend fun startProcess(cmd: List<String>, spec: CodeSpec, settings: Settings): Result<ClaudeProcess> =
    runCatching { ClaudeProcess(cmd, File(spec.folder), ClaudeCli.env(System.getenv(), settings.proxy)) }
