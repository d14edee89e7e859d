/*
 * Extension functions on Engine that back the code tab: one top-level ProcessRunner shared by
 * every Engine, per-conversation backups under root/code-backup, a GitHub helper rebuilt from
 * settings on each call, background commands recorded on their conversation, MCP clients cached by
 * command line, and one CommanderEndpoint per Engine. codeCommand answers the Code commands that
 * need Engine state and forwards every other command to code.handle. All state edits go through
 * updateState, which copies the conversation list and changes only the entries whose id matches.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.AgentCli
import com.ixratix.jixunying.engine.code.ClaudeCli
import com.ixratix.jixunying.engine.code.CodeBackup
import com.ixratix.jixunying.engine.code.CodeRunner
import com.ixratix.jixunying.engine.code.CommanderEndpoint
import com.ixratix.jixunying.engine.code.GitHub
import com.ixratix.jixunying.engine.code.McpClient
import com.ixratix.jixunying.engine.code.ProcessRunner
import com.ixratix.jixunying.model.BackgroundProc
import com.ixratix.jixunying.model.CodeSpec
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.CommandResult
import com.ixratix.jixunying.model.Conversation
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Engine 上 Code 栏的家当：执行器、原件备份、git、后台命令、MCP、团长的派单端点，以及要 Engine 才办得了的 Code 指令。

private val runner = ProcessRunner()
/**
 * Keyed by the full launch line (command plus args joined with spaces), so two enabled servers
 * with the same line share one client; mcpTools replaces an entry once it is no longer alive.
 * Top-level, so shared by every Engine.
 */
private val mcpClients = ConcurrentHashMap<String, McpClient>()
/**
 * One endpoint per Engine, created lazily the first time mcpPort is read.
 */
private val endpoints = ConcurrentHashMap<Engine, CommanderEndpoint>()

/** 跑命令的执行器。 */
val Engine.codeRunner: CodeRunner? get() = runner

/** 这个对话的改动原件。 */
fun Engine.codeBackup(convId: String): CodeBackup = CodeBackup(File(root, "code-backup/$convId"))

/**
 * Built fresh from the current shell, proxy and ghPath settings on every call, so settings changes
 * apply to the next call; null whenever codeRunner is null.
 */
fun Engine.gitHub(): GitHub? = codeRunner?.let { GitHub(it, state.settings.code.shell, state.settings.proxy, state.settings.code.ghPath) }

/** 本地工作区：设置里填了就用它，否则按磁盘挑一个。 */
fun Engine.localWorkspace(): File? =
    state.settings.code.localWorkspace.trim().takeIf { it.isNotEmpty() }?.let { File(it) } ?: LocalWorkspace.pick()

/** 团长派单的 MCP 端点端口（第一次用时在本机开起来）；开不了回 null。 */
val Engine.mcpPort: Int?
    get() = runCatching { endpoints.getOrPut(this) { CommanderEndpoint(code.commander) }.port }.getOrNull()

/**
 * Only a conversation with this id and a non-null code spec is transformed; if none matches, the
 * state is rewritten unchanged.
 */
fun Engine.updateCodeSpec(convId: String, transform: (CodeSpec) -> CodeSpec) = updateState { s ->
    s.copy(conversations = s.conversations.map { c -> if (c.id == convId && c.code != null) c.copy(code = transform(c.code)) else c })
}

/** 起一个后台命令并登记到对话上；起不了回 null。 */
fun Engine.startBackground(convId: String, command: String, dir: File): String? {
    // The id is made before starting so the runner and the recorded BackgroundProc share it.
    val id = newId()
    // The process is started before anything is recorded; a null runner or a failed start leaves
    // the conversation untouched and returns null.
    if (codeRunner?.startBackground(id, command, dir, state.settings.code.shell) != true) return null
    val url = Regex("https?://(localhost|127\\.0\\.0\\.1)(:\\d+)?\\S*").find(command)?.value.orEmpty()
    updateState { s ->
        s.copy(conversations = s.conversations.map {
            // If no conversation has convId, the process still runs and its id is still returned,
            // but it is recorded nowhere.
            if (it.id == convId) it.copy(background = it.background + BackgroundProc(id, command, dir.path, now(), url = url)) else it
        })
    }
    // Callers use this id with markBg and the Bg commands.
    return id
}

/**
 * Only the entry with this id inside the matching conversation is transformed; everything else is
 * kept as is.
 */
fun Engine.markBg(convId: String, id: String, transform: (BackgroundProc) -> BackgroundProc) = updateState { s ->
    s.copy(conversations = s.conversations.map { c ->
        if (c.id == convId) c.copy(background = c.background.map { if (it.id == id) transform(it) else it }) else c
    })
}

/** 设置里开着的 MCP 服务的工具：(给模型的函数名, 客户端, 工具)。起不来的服务跳过。 */
suspend fun Engine.mcpTools(): List<Triple<String, McpClient, McpClient.Tool>> {
    // Each element is (function name for the model, client, tool); servers that fail are simply
    // absent.
    val out = mutableListOf<Triple<String, McpClient, McpClient.Tool>>()
    for (s in state.settings.code.mcpServers) {
        // Disabled entries and entries without a command are skipped, so only locally launched
        // servers are ever started.
        if (!s.enabled || s.command.isBlank()) continue
        val line = (listOf(s.command) + s.args).joinToString(" ")
        // A cached client is reused only while alive; otherwise a new one is started and cached.
        // If start throws, nothing is cached and the server is skipped through continue.
        val client = mcpClients[line]?.takeIf { it.alive } ?: runCatching {
            McpClient(s.name, line, File(System.getProperty("user.home"))).also { it.start(); mcpClients[line] = it }
        }.getOrNull() ?: continue
        // Name is "mcp_<server>_<tool>" with every character outside A-Za-z0-9_- turned into "_"
        // and cut to 64 chars, e.g. server "my fs" with tool "read.file" becomes
        // "mcp_my_fs_read_file".
        for (t in client.tools) out += Triple("mcp_${s.name}_${t.name}".replace(Regex("[^A-Za-z0-9_-]"), "_").take(64), client, t)
    }
    return out
}

/** 要 Engine 才办得了的 Code 指令：新建 Code 对话、查 CLI 与 GitHub、登录、试 MCP。 */
internal suspend fun Engine.codeCommand(c: Command): CommandResult = when (c) {
    is Command.CodeCreate -> {
        // A null spec from code.create is reported as the folder not being found.
        val spec = code.create(c)
        if (spec == null) CommandResult(false, "找不到这个文件夹：${c.folder}")
        else {
            // Title is the folder's last path segment, or the whole folder string when that is
            // blank (File("/").name is "", so "/" stays "/").
            val conv = Conversation(newId(), title = File(spec.folder).name.ifBlank { spec.folder }, createdAt = now(), updatedAt = now(), code = spec)
            // New conversations go to the front of the list; the id goes back in data so the
            // caller can open it.
            updateState { it.copy(conversations = listOf(conv) + it.conversations) }
            CommandResult(true, data = conv.id)
        }
    }
    // The status probe runs on Dispatchers.IO; its (ok, text) pair becomes the result, with the
    // text in data.
    Command.ClaudeStatus -> {
        val exe = ClaudeCli.findExe(state.settings.code.claudePath)
        if (exe == null) CommandResult(false, "没找到 Claude Code：先装好，或者到 设置 → Code 填 claude 的位置")
        else withContext(Dispatchers.IO) { claudeStatus(exe, this@codeCommand) }.let { (ok, text) -> CommandResult(ok, data = text) }
    }
    Command.ClaudeLogin -> {
        val exe = ClaudeCli.findExe(state.settings.code.claudePath)
        if (exe == null) CommandResult(false, "没找到 Claude Code")
        else runCatching {
            // Launches "<launcher> auth login" from the user's home directory.
            val pb = ProcessBuilder(ClaudeCli.launcher(exe) + listOf("auth", "login")).directory(File(System.getProperty("user.home")))
            // The inherited environment is cleared first, so the child sees only the variables
            // ClaudeCli.env builds from the current environment and the proxy setting.
            pb.environment().clear()
            pb.environment().putAll(ClaudeCli.env(System.getenv(), state.settings.proxy))
            // Not waited on: success means only that the process started; the user checks again
            // afterwards.
            pb.start()
            CommandResult(true, "打开了 Claude Code 登录，照它说的在浏览器里登录，登好回来点「再查一次」")
        }.getOrElse { CommandResult(false, "打不开 Claude Code 登录：${it.message}") }
    }
    is Command.AgentStatus -> {
        val code = state.settings.code
        // CodeSpec.CODEX uses the codexPath setting; any other agent uses geminiPath.
        val exe = AgentCli.findExe(c.agent, if (c.agent == CodeSpec.CODEX) code.codexPath else code.geminiPath)
        if (exe == null) CommandResult(false, "没找到 ${CodeSpec.agentName(c.agent)}：先装好，或者到 设置 → Code 填它的位置")
        else withContext(Dispatchers.IO) { probeAgent(scope, c.agent, exe) }.let { (ok, text) -> CommandResult(ok, data = text) }
    }
    // A null helper (no runner) falls through to the "cannot run git" result.
    Command.GitHubStatus -> gitHub()?.status(File(System.getProperty("user.home")))?.let { (ok, text) -> CommandResult(ok, data = text) }
        ?: CommandResult(false, "这台设备不能跑 git")
    // Only an explicit true counts as opened; false or a null helper both fail.
    Command.GitHubLogin -> if (gitHub()?.openLoginWindow(File(System.getProperty("user.home"))) == true)
        CommandResult(true, "打开了 GitHub 登录窗口") else CommandResult(false, "打不开 GitHub 登录窗口")
    is Command.McpTest -> {
        val s = c.server
        // A blank command is rejected before any process is started.
        if (s.command.isBlank()) CommandResult(false, "只支持用本机命令启动的 MCP 服务")
        else {
            // A throwaway client that is never put in mcpClients, so a test never affects the
            // cached clients used by mcpTools.
            val client = McpClient(s.name, (listOf(s.command) + s.args).joinToString(" "), File(System.getProperty("user.home")))
            try {
                client.start()
                CommandResult(true, "连上了，有 ${client.tools.size} 个工具", client.tools.joinToString("\n") { "${it.name}：${it.description}" })
            } catch (e: Exception) {
                // The tail of the server's stderr is added on its own line when it is not blank.
                CommandResult(false, "连不上「${s.name}」：${e.message}" + client.stderrTail().takeIf { it.isNotBlank() }?.let { "\n$it" }.orEmpty())
            } finally {
                // Closed whether the start succeeded or threw.
                client.close()
            }
        }
    }
    else -> code.handle(c)
}

