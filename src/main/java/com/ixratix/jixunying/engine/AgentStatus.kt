/*
 * Checks whether a coding-agent CLI runs and builds a status text with its name, version and path
 * and, for codex, its login state. Both runs go through runCli, which returns the trimmed combined
 * output, or null on any exception or after 60 seconds.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.ClaudeCli
import com.ixratix.jixunying.model.CodeSpec
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope

internal suspend fun Engine.probeAgent(
    scope: CoroutineScope,
    agent: String,
    exe: File,
): Pair<Boolean, String> {
    val name = CodeSpec.agentName(agent)
    // The version is the last non-blank output line; if runCli gives null, the probe ends as false
    // with the path.
    val ver = runCli(scope, ClaudeCli, exe, this, "--version")
        ?.lineSequence()?.lastOrNull { it.isNotBlank() }
        ?: return false to "找到了 ${exe.absolutePath}，但运行不起来"
    // 只有 codex 能查登录状态
    if (agent != "codex") return true to "$name $ver\n${exe.absolutePath}\n登录状态这里查不了：没登录的话发任务时会报错，到终端里运行一次 gemini 登录"
    val raw = runCli(scope, ClaudeCli, exe, this, "login", "status")
        ?.lineSequence()?.lastOrNull { it.isNotBlank() } ?: ""
    // Both checks are needed because "not logged in" also contains "logged in",
    // case-insensitively.
    val logged = raw.contains(Regex("""(?i)logged in""")) && !raw.contains(Regex("""(?i)not logged in"""))
    return logged to "$name $ver\n${exe.absolutePath}\n${if (logged) raw
        else "还没登录：到终端里运行一次 codex login（它说：${raw.take(200)}）"}"
}

private fun runCli(
    scope: CoroutineScope,
    cli: ClaudeCli,
    exe: File,
    engine: Engine,
    vararg args: String,
): String? {
    return try {
        val pb = ProcessBuilder(cli.launcher(exe) + args)
            .directory(File(System.getProperty("user.home")))
            .redirectErrorStream(true)
        // Clearing first means the child sees only the variables ClaudeCli.env returns from this
        // process's environment and the proxy setting.
        pb.environment().clear()
        pb.environment().putAll(cli.env(System.getenv(), engine.state.settings.proxy))
        val p = pb.start()
        // Closing stdin means a tool that reads input gets end of stream instead of waiting.
        p.outputStream.close()
        // Read on another thread, so the wait limits the whole run. On timeout the process is
        // killed and null returned.
        val out = CompletableFuture.supplyAsync { p.inputStream.bufferedReader().readText() }
        if (!p.waitFor(60, TimeUnit.SECONDS)) { p.destroyForcibly(); null } else out.get().trim()
    } catch (_: Throwable) { null }
}
