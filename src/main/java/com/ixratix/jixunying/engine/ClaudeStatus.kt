/*
 * Checks whether the Claude Code CLI starts and is logged in by running it twice through runCli,
 * first with --version and then with auth status, and builds a logged-in flag plus a two-line
 * message. runCli starts each process with ClaudeCli's launcher and an environment rebuilt from
 * the system environment and the engine's proxy setting. It returns null when the process can't
 * start or passes the 60-second limit.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.ClaudeCli
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * 问 Claude Code 状态：跑 `--version` + `auth status`。返回 (已登录, 详情)。
 */
internal suspend fun claudeStatus(exe: File, engine: Engine): Pair<Boolean, String> {
    // If --version gives null or only blank lines, the function returns false at once and never
    // asks about auth.
    val versionLine = runCli(exe, engine, "--version")?.lineSequence()?.firstOrNull { it.isNotBlank() }
        ?: return false to "找到了 ${exe.absolutePath}，但运行不起来"
    val raw = runCli(exe, engine, "auth", "status")
    // When the output has no {, indexOf gives -1 and substring throws, so runCatching leaves auth
    // null and loggedIn false.
    val auth = raw?.let { text ->
        // 从第一个 { 起解析
        runCatching { Json.parseToJsonElement(text.substring(text.indexOf('{'))).jsonObject }.getOrNull()
    }
    // Only a JSON boolean true matches, because a string "true" prints with its quotes.
    val loggedIn = auth?.get("loggedIn")?.toString() == "true"
    val method = auth?.let { str(it, "authMethod") }
    val who = when (method) {
        "claude.ai" -> "Claude 订阅" + (auth?.let { str(it, "subscriptionType") }?.takeIf { it.isNotBlank() }?.let { "（$it）" } ?: "")
        null, "" -> ""
        else -> auth?.let { str(it, "authMethod") } ?: ""
    }
    return loggedIn to listOf(
        "Claude Code：$versionLine（${exe.absolutePath}）",
        if (loggedIn) "已登录" + (if (who.isNotEmpty()) "，用的是 $who" else "") else "还没登录：点「打开 Claude Code 登录」",
    ).joinToString("\n")
}

/** 跑 `<exe> <args...>`，返回合并输出的正文；超时或无法启动返回 null。 */
private fun runCli(exe: File, engine: Engine, vararg args: String): String? = runCatching {
    val pb = ProcessBuilder(ClaudeCli.launcher(exe) + args)
        .directory(File(System.getProperty("user.home")))
        .redirectErrorStream(true)
    // Clearing first means the child sees only the variables that ClaudeCli.env returns.
    pb.environment().clear()
    pb.environment().putAll(ClaudeCli.env(System.getenv(), engine.state.settings.proxy))
    val p = pb.start()
    p.outputStream.close()
    // Read on another thread, so the 60-second limit runs while the output is still open and the
    // process never stalls on a full pipe.
    val out = CompletableFuture.supplyAsync { p.inputStream.bufferedReader().readText() }
    if (!p.waitFor(60, TimeUnit.SECONDS)) { p.destroyForcibly(); null } else out.get().trim()
}.getOrNull()
