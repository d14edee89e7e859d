/*
 * Runs coding tasks for Code-tab conversations. A user message goes through send, then submit,
 * then runTask. runTask streams one AI message and hands it to one of four backends: the review
 * flow, Claude Code, a Codex/Gemini CLI, or a provider model with tools. CLI rounds snapshot the
 * project roots before starting and record each changed file afterwards as a change step, with its
 * original kept in the conversation's CodeBackup; review, revertTask and rewind restore files from
 * those originals. Permission checks go through gate and then approve, which parks on a
 * CompletableDeferred in waits until decide completes it. Per-conversation settings live in the
 * host's CodeSpec and are changed only through host.updateCode.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.AgentCli
import com.ixratix.jixunying.engine.code.ClaudeCli
import com.ixratix.jixunying.engine.code.CodeBackup
import com.ixratix.jixunying.engine.code.CodeCommands
import com.ixratix.jixunying.engine.code.CodeGuard
import com.ixratix.jixunying.engine.code.Commander
import com.ixratix.jixunying.engine.code.Snapshot
import com.ixratix.jixunying.model.AgentProfiles
import com.ixratix.jixunying.model.Attachment
import com.ixratix.jixunying.model.CodeMode
import com.ixratix.jixunying.model.CodeSpec
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.CommandResult
import com.ixratix.jixunying.model.FileChange
import com.ixratix.jixunying.model.LocalModel
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.MsgStatus
import com.ixratix.jixunying.model.ProjectDoc
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.Role
import com.ixratix.jixunying.model.TeamSeat
import com.ixratix.jixunying.model.ToolStep
import com.ixratix.jixunying.model.Usage
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** 北京时间的「几月几日 时:分」。 */
internal fun beijingClock(at: Long): String =
    DateTimeFormatter.ofPattern("M月d日 HH:mm").withZone(ZoneId.of("Asia/Shanghai")).format(Instant.ofEpochMilli(at))

/** 两份用量相加。 */
internal operator fun Usage.plus(o: Usage): Usage =
    Usage(prompt + o.prompt, completion + o.completion, cached + o.cached, millis + o.millis, o.lastPrompt.takeIf { it > 0 } ?: lastPrompt)

/** CLI 跑完一轮的结果：用量、落在哪条消息、出错、会话失效、撞额度与恢复时刻。 */
internal class CliRound(
    val usage: Usage,
    val msgId: String,
    val text: String = "",
    val error: String? = null,
    val stale: Boolean = false,
    val limited: Boolean = false,
    val resetAt: Long = 0L,
)

/**
 * Code 栏的代理：一条任务从用户消息起，交给写码模型（Claude Code、Codex/Gemini CLI 或普通模型带工具）做完，
 * 改过的文件留原件、记成可逐个拒绝的改动；团队、开发流程、额度恢复、回到这里、整次撤销都在这里。
 */
class CodeAgent(val host: CodeHost, private val engine: Engine? = null) {
    // Wraps the engine in EngineCodeHost and also keeps it, so handle can pass device-level
    // commands to engine.codeCommand; built with the primary constructor alone, engine is null and
    // those commands answer "这台设备做不了".
    constructor(engine: Engine) : this(EngineCodeHost(engine), engine)

    val commander = Commander()
    /** 等用户批准的步骤：步骤 id → (决定, 备注)。 */
    private val waits = ConcurrentHashMap<String, CompletableDeferred<Pair<String, String>>>()
    /** 每个对话正在做的任务原话（给检查员对照）。 */
    internal val requests = ConcurrentHashMap<String, String>()

    // limitMarginMs is 3 × 60,000 = 180,000 ms. findFilesAllowed returns true whenever inside is
    // false, and otherwise defers to fence.inScope.
    companion object {
        /** 额度恢复时刻之后多等的余量。 */
        const val limitMarginMs = 3 * 60_000L

        /** 找文件时：只在作用域里找就挡掉作用域外的。 */
        fun findFilesAllowed(inside: Boolean, fence: CodeGuard, f: File): Boolean = !inside || fence.inScope(f)
    }

    // ───────────── 指令 ─────────────

    /** 新建 Code 对话要的设定；文件夹不对返回 null。空文件夹用本地工作区。 */
    fun create(c: Command.CodeCreate): CodeSpec? {
        // Trims the path and strips one pair of surrounding double quotes, so a pasted
        // "\"D:\\proj\"" becomes D:\proj; removeSurrounding leaves the text alone unless both ends
        // carry the quote.
        val asked = c.folder.trim().removeSurrounding("\"")
        // An empty path falls back to the host's local workspace, created with mkdirs; with no
        // workspace the result is null. A failed mkdirs is still caught by the isDirectory check
        // below.
        val dir = if (asked.isEmpty()) host.localWorkspace()?.also { it.mkdirs() } ?: return null else File(asked)
        if (!dir.isDirectory) return null
        // Stores the absolute path, so later File(spec.folder) calls do not depend on the process
        // working directory.
        return CodeSpec(dir.absolutePath, c.providerId, c.modelId, mode = c.mode, fromPhone = c.fromPhone)
    }

    /** Code 栏的指令（以及对话里文件工具的批准）。 */
    suspend fun handle(c: Command): CommandResult = when (c) {
        is Command.CodeCreate, is Command.AgentStatus, Command.ClaudeStatus, Command.ClaudeLogin, Command.GitHubStatus,
        Command.GitHubLogin, is Command.McpTest -> engine?.codeCommand(c) ?: CommandResult(false, "这台设备做不了")
        is Command.ChatDecide -> decide(c.stepId, c.decision, c.note)
        is Command.CodeSend -> send(c.convId, c.text, c.attachments)
        is Command.CodeStop -> { stop(c.convId); CommandResult(true) }
        is Command.CodeDecide -> decide(c.stepId, c.decision, c.note)
        is Command.CodeSetMode -> edit(c.convId) { it.copy(mode = c.mode, fromPhone = c.fromPhone) }
        is Command.CodeSetAccess -> edit(c.convId) { it.copy(autoMode = c.autoMode, openAll = c.openAll, unattended = c.unattended) }
        is Command.CodeSetProject -> {
            // Uses the same quote stripping as create. Switching folders also blanks
            // externalSession, so a saved external session id is not carried into the new folder.
            val dir = File(c.folder.trim().removeSurrounding("\""))
            if (!dir.isDirectory) CommandResult(false, "找不到这个文件夹：${c.folder}")
            else edit(c.convId) { it.copy(folder = dir.absolutePath, externalSession = "") }
        }
        is Command.CodeSetTeam -> edit(c.convId) { it.copy(team = c.team) }
        is Command.CodeSetFlow -> edit(c.convId) { it.copy(flow = c.flow) }
        is Command.CodeSetEffort -> edit(c.convId) { it.copy(effort = c.effort) }
        is Command.CodeReview -> review(c.convId, c.changeId, c.accept)
        is Command.CodeRevertTask -> revertTask(c.convId, c.messageId)
        is Command.CodeRewind -> rewind(c.convId, c.messageId)
        is Command.CodeGit -> git(c.convId, c.op, c.message)
        is Command.TermRun -> term(c.convId, c.command)
        is Command.BgStop -> { host.stopBackground(c.convId, c.procId); CommandResult(true) }
        is Command.BgOutput -> host.backgroundOutput(c.procId)?.let { CommandResult(true, data = it) }
            ?: CommandResult(false, "这个后台命令已经没有了")
        else -> CommandResult(false, "不是 Code 栏的指令")
    }

    // Shared setter for the CodeSet* commands: it fails only when the conversation is missing or
    // has no code spec, and otherwise applies f through host.updateCode and reports success.
    private fun edit(convId: String, f: (CodeSpec) -> CodeSpec): CommandResult {
        if (host.state.conversation(convId)?.code == null) return CommandResult(false, "没有这个 Code 对话")
        host.updateCode(convId, f)
        return CommandResult(true)
    }

    /** 用户发一条任务：斜杠命令先展开，再交给 [submit]。 */
    fun send(convId: String, text: String, attachments: List<Attachment>): CommandResult {
        // Only conversations that carry a CodeSpec can take tasks.
        val spec = host.state.conversation(convId)?.code ?: return CommandResult(false, "没有这个 Code 对话")
        // The user message is stored with its original text before any slash expansion, so the
        // conversation shows what the user typed while the task runs on the expanded copy.
        val m = Message(host.newId(), convId, Role.USER, "user", text, attachments = attachments, createdAt = host.now())
        host.addMessage(m)
        // Takes the first word only when the trimmed text starts with "/", then drops the slash:
        // "/review src/a.kt" gives "review". Text without a leading slash gives null and skips
        // expansion.
        val word = text.trim().takeIf { it.startsWith("/") }?.substringBefore(' ')?.removePrefix("/")
        // Built-in commands come before the project's own, and firstOrNull takes the first match,
        // so a project command that reuses a built-in name is never chosen; empty names never
        // match.
        val slash = word?.let { w -> (Slash.BUILTIN + projectCommands(spec.folder)).firstOrNull { it.name == w && it.name.isNotEmpty() } }
        // The arguments are the text after the first space, or "" when there is none: "/review
        // src/a.kt" passes "src/a.kt". The copy keeps the message id, so the task still refers to
        // the stored message.
        submit(convId, if (slash == null) m else m.copy(content = Slash.expand(slash, text.trim().substringAfter(' ', ""))))
        // Returns the new message id in data, so the caller can find the message it just added.
        return CommandResult(true, data = m.id)
    }

    /** 起一轮：在这个对话的后台任务里把 [task] 做完。 */
    fun submit(convId: String, task: Message) {
        // The job is keyed by convId, so stop and rewind can cancel it through
        // host.cancel(convId).
        host.launch(convId) { runTask(convId, task) }
    }

    /** 启动时把等额度恢复的对话接着排上。 */
    fun resumeAll() {
        // Only conversations with a code spec and a positive resumeAt are relaunched; each goes to
        // resumePending in its own conversation job.
        for (c in host.state.conversations) {
            val spec = c.code ?: continue
            if (spec.resumeAt > 0) host.launch(c.id) { resumePending(spec, c) }
        }
    }

    fun stop(convId: String) {
        // Cancelling the job makes runTask mark the streaming message STOPPED and rethrow the
        // cancellation.
        host.cancel(convId)
    }

    /** 批准 / 放宽 / 拒绝一个在等的步骤。 */
    fun decide(stepId: String, decision: String, note: String): CommandResult {
        // A missing entry means approve has already returned and removed it, or the step never
        // waited.
        val w = waits[stepId] ?: return CommandResult(false, "这一步已经不在等了")
        // Completing the deferred wakes the approve call suspended on it, which then reads the
        // decision and the note.
        w.complete(decision to note)
        return CommandResult(true)
    }

    // ───────────── 一轮任务 ─────────────

    private suspend fun runTask(convId: String, sent: Message) {
        // The spec is read once here and handed to the chosen backend; flowTask re-reads it each
        // round.
        val spec = host.state.conversation(convId)?.code ?: return
        // 用户说「可以写了」：任务带上攒下的改过的文件，清单清空
        val task = if (!ProjectDoc.asked(sent.content)) sent
            else sent.copy(content = sent.content + "\n\n" + ProjectDoc.askText(spec.docPending)).also { host.updateCode(convId) { it.copy(docPending = emptyList()) } }
        // One backup store per conversation; collectChanges saves originals into it and review,
        // revertTask and rewind restore from it.
        val backup = host.backupOf(convId)
        // An empty STREAMING AI message is created up front; every backend appends text to it and
        // hangs its steps on its id.
        val msg = Message(host.newId(), convId, Role.AI, CODE_ID, "", createdAt = host.now(), status = MsgStatus.STREAMING)
        host.addMessage(msg)
        // Records the task text so gate can pass it to the host's autoCheck alongside each action
        // it judges.
        requests[convId] = task.content
        try {
            // coroutineScope makes anything launched on this scope by flowTask or claudeTask
            // finish or fail before the hook runs.
            coroutineScope {
                when {
                    // Order matters: the flow setting wins over the Claude Code flag, which wins
                    // over the CLI-agent flag; anything else uses the provider model loop.
                    spec.flowOn -> flowTask(this, convId, msg, task, spec, backup)
                    spec.isClaudeCode -> claudeTask(this, convId, msg, task, spec, backup)
                    spec.isCliAgent -> agentTask(convId, msg, task, spec, backup)
                    else -> nativeTask(convId, msg, task, spec, backup)
                }
            }
            // The after-task hook runs only when the backend returned without throwing; a blank
            // setting skips it.
            val hook = host.state.settings.code.hookAfterTask
            if (hook.isNotBlank()) runHook(convId, msg.id, hook, spec)
        } catch (e: CancellationException) {
            // The job is already cancelled, so the STOPPED update needs NonCancellable to run.
            // runCatching keeps a failing update from hiding the cancellation, and rethrowing
            // keeps cancellation working for the caller.
            withContext(NonCancellable) {
                runCatching { host.updateMessage(convId, msg.id) { it.copy(status = MsgStatus.STOPPED) } }
            }
            throw e
        } catch (e: Throwable) {
            // Any other failure is shown on the message as ERROR with the host's friendly text and
            // is not rethrown, so the code after the try still runs.
            runCatching { host.updateMessage(convId, msg.id) { it.copy(status = MsgStatus.ERROR, error = host.friendlyError(e)) } }
        } finally {
            // 这一轮改过的文件攒进 docPending（AGENTS.md 本身不算），等口令时写进文档；项目文件夹没了就不攒
            val guard = runCatching { CodeGuard(File(spec.folder), spec.extraPaths) }.getOrNull()
            // Re-reads the message from the host to see the change steps added during the round;
            // only steps that carry a change count.
            val changed = host.messagesOf(convId).firstOrNull { it.id == msg.id }?.tools.orEmpty()
                .mapNotNull { t -> t.change?.let { guard?.relative(File(it.path)) } }.filter { !ProjectDoc.isDoc(it) }
            // Merges without duplicates: pending ["a.kt"] plus ["a.kt", "b.kt"] gives ["a.kt",
            // "b.kt"].
            if (changed.isNotEmpty()) host.updateCode(convId) { it.copy(docPending = (it.docPending + changed).distinct()) }
        }
        // More than 40 stored messages asks the host to compact the conversation later.
        if (host.messagesOf(convId).size > 40) host.compactLater(convId)
    }

    /** 写码的是 Claude Code：有团队就当团长，经 MCP 派单。 */
    private suspend fun claudeTask(scope: CoroutineScope, convId: String, msg: Message, task: Message, spec: CodeSpec, backup: CodeBackup) {
        // A missing executable throws, and runTask turns that into the message's ERROR text.
        val exe = ClaudeCli.findExe(host.state.settings.code.claudePath)
            ?: throw IllegalStateException("没找到 Claude Code：先装好，或者到 设置 → Code 填 claude 的位置")
        // A non-empty team makes Claude the lead; it then gets the team list and, below, the
        // commander port for MCP.
        val commanding = spec.team.isNotEmpty()
        // Prompt parts in order: the Code-tab framing, recalled memories if any, the project-doc
        // rule, the docs Claude does not read itself, and the team brief when leading.
        val parts = buildList {
            add("你在「AI集训营」的 Code 栏里干活，用户在界面上看你做的每一步。回答用中文。")
            memoriesFor(convId, task.content)?.let { add(it) }
            add(ProjectDoc.RULE)
            addAll(projectDocs(spec))
            if (commanding) add("你是团长，团队里有：" + spec.team.joinToString("；") { "${it.role} = ${seatLabel(it)}" } +
                "。大的活用 jxy 的 assign_task 派给他们，再用 wait_task 拿结果；小事自己做。")
        }
        // loopClaudeInstr turns the parts into a File handed to the CLI; it is deleted in the
        // finally below.
        val instr = loopClaudeInstr(parts)
        // The ref lets loopClaude hand back any MCP config file it creates, so the finally can
        // delete it even when the loop throws.
        val mcp = Ref.ObjectRef<File?>()
        try {
            // The commander port is passed only when leading a team; otherwise null.
            loopClaude(scope, commanding, spec, mcp, convId, msg, task, exe, instr, backup, if (commanding) host.commanderPort() else null)
        } finally {
            // Deletes the temporary files whether the loop ends normally, fails or is cancelled.
            instr.delete()
            mcp.element?.delete()
        }
    }

    /** Claude Code 跑一轮：起进程、发任务、把事件落进消息；改过的文件收尾时比对快照记成改动。 */
    internal suspend fun claudeRound(
        convId: String, msgId: String, task: Message, spec: CodeSpec, exe: File, resume: String,
        instr: File?, backup: CodeBackup, mcp: File? = null, stream: Boolean = true, name: String = "Claude Code",
    ): CliRound {
        // Roots are the project folder followed by each extra path; the same list is snapshotted
        // now and compared in finishRound.
        val roots = roots(spec)
        // The snapshot is taken on the IO dispatcher before the process starts, so every file
        // Claude writes afterwards shows up as a difference.
        val snap = withContext(Dispatchers.IO) { ClaudeRoundSnapshot(roots).run() }
        // PLAN mode becomes the CLI's plan flag; a non-blank resume continues that external
        // session.
        val cmd = ClaudeCli.launcher(exe) + ClaudeCli.args(spec.modelId, spec.mode == CodeMode.PLAN, resume, spec.extraPaths,
            instr, mcp, spec.effort, spec.isAuto)
        // A start failure becomes a CliRound carrying an error instead of an exception, so team
        // workers can report it as text.
        val proc = ClaudeProcessStarter(cmd, spec, host.state.settings).start()
            .getOrElse { return CliRound(Usage(), msgId, error = "Claude Code 启动不了：${it.message}") }
        // Attachment text is appended to the prompt, and images go with the first user message.
        val (text, images) = host.attachmentParts(task, latest = true, vision = true)
        // The init request is sent before the user message; the round then reads events until a
        // Done arrives.
        proc.send(ClaudeCli.initRequest())
        proc.send(ClaudeCli.userMessage(task.content + text, images))
        // Maps the CLI's tool-use id to the step id; insertion order lets results without an id be
        // matched to the oldest queued call.
        val open = LinkedHashMap<String, String>()
        // stopped starts true and turns false only when the read loop ends normally, so the
        // finally sends an interrupt after a cancellation or exception.
        val stopped = Ref.BooleanRef().apply { element = true }
        var done: ClaudeCli.Done? = null
        var limit: ClaudeCli.Limit? = null
        val out = StringBuilder()
        try {
            for (line in proc.lines) {
                for (ev in ClaudeCli.parse(line)) when (ev) {
                    is ClaudeCli.Init -> if (stream && ev.sessionId.isNotBlank()) host.updateCode(convId) { it.copy(externalSession = ev.sessionId) }
                    is ClaudeCli.Text -> if (!ev.sub) {
                        // Text blocks are joined with a blank line, and sub-agent text is left out
                        // of both the reply and the stream.
                        val t = if (out.isEmpty()) ev.text else "\n\n" + ev.text
                        out.append(t)
                        if (stream) host.appendDelta(convId, msgId, t, "")
                    }
                    is ClaudeCli.Thinking -> if (stream) host.appendDelta(convId, msgId, "", ev.text)
                    // 没带 id 的调用按先后排队，结果来时对上最早那个
                    is ClaudeCli.ToolUse -> open[ev.id.ifBlank { "#" + open.size + "/" + host.newId() }] = addStep(convId, msgId, claudeStep(ev, name))
                    is ClaudeCli.ToolResult -> (open.remove(ev.id) ?: open.keys.firstOrNull { it.startsWith("#") }?.let { open.remove(it) })?.let { id ->
                        setStep(convId, msgId, id) { it.copy(output = ev.text.take(20_000), ok = !ev.isError) }
                    }
                    is ClaudeCli.Limit -> if (ev.status == "rejected") limit = ev
                    is ClaudeCli.Permission -> proc.send(permission(convId, msgId, ev, name, open))
                    is ClaudeCli.Done -> { done = ev; proc.closeInput() }
                }
                // After Done the input is already closed, so reading stops instead of waiting for
                // more lines.
                if (done != null) break
            }
            stopped.element = false
        } finally {
            // Cleanup runs under NonCancellable on IO, so a cancelled round still waits for exit,
            // closes the process and records its file changes.
            withContext(NonCancellable + Dispatchers.IO) {
                // Sends the interrupt only when the loop did not finish normally.
                if (stopped.element) proc.send(ClaudeCli.interruptRequest("stop"))
                ClaudeRoundWaitExit(proc).run()
                ClaudeRoundClose(proc).run()
                // finishRound gets the stopped flag and the still-open steps together with the
                // snapshot, and records the round's file changes through the backup.
                finishRound(snap, convId, msgId, roots, backup, name, stopped, open)
            }
        }
        // Copying into local vals allows smart casts on values the loop assigned.
        val d = done
        val lim = limit
        val usage = d?.usage ?: Usage()
        // A usage limit is either a rejected Limit event or an error Done whose text matches the
        // regex. resetsAt is in seconds and becomes milliseconds: 1,000 becomes 1,000,000; no
        // Limit event gives 0.
        if (lim != null || (d?.isError == true && Regex("(?i)usage limit|rate limit|limit reached").containsMatchIn(d.text)))
            return CliRound(usage, msgId, out.toString(), limited = true, resetAt = (lim?.resetsAt ?: 0L) * 1000)
        // Output ending without a Done means the process quit early; the stderr tail is appended
        // after a colon only when it is not blank.
        if (d == null) return CliRound(usage, msgId, out.toString(),
            error = "Claude Code 没说完就退出了" + proc.stderrTail().takeIf { it.isNotBlank() }?.let { "：$it" }.orEmpty())
        // Marked stale only when a session was being resumed and the error says the conversation
        // or session was not found, so the caller can react to a dead session.
        if (d.isError && resume.isNotBlank() && Regex("(?i)no conversation found|session\\S* .*not found").containsMatchIn(d.text))
            return CliRound(usage, msgId, stale = true)
        // Other errors fall back to the stderr tail when the result text is blank, capped at 2,000
        // characters.
        if (d.isError) return CliRound(usage, msgId, error = d.text.ifBlank { proc.stderrTail() }.take(2000))
        // When nothing streamed but the final result has text, that text is put into the message
        // so the reply is not empty.
        if (stream && out.isEmpty() && d.text.isNotBlank()) host.appendDelta(convId, msgId, d.text, "")
        return CliRound(usage, msgId, out.toString().ifBlank { d.text })
    }

    // Maps Claude tool names to step kinds and picks the argument to show; an unknown tool becomes
    // "run" with its name and up to 200 characters of its input JSON.
    private fun claudeStep(ev: ClaudeCli.ToolUse, name: String): ToolStep {
        val i = ev.input
        // Reads a string field from the input; a missing or non-primitive field gives "".
        fun s(k: String) = (i[k] as? kotlinx.serialization.json.JsonPrimitive)?.content.orEmpty()
        val (kind, input) = when (ev.name) {
            "Read" -> "read" to s("file_path")
            "Write" -> "write" to s("file_path")
            "Edit", "MultiEdit", "NotebookEdit" -> "edit" to s("file_path").ifBlank { s("notebook_path") }
            "Bash" -> "run" to s("command")
            "Grep" -> "grep" to s("pattern")
            "Glob" -> "find" to s("pattern")
            "LS" -> "list" to s("path")
            "WebSearch" -> "search" to s("query")
            "WebFetch" -> "fetch" to s("url")
            "TodoWrite" -> "todo" to ClaudeCli.todos(i)
            "Task" -> "agent" to s("description")
            else -> "run" to (ev.name + " " + i.toString().take(200))
        }
        // Steps from Claude's sub-agents carry a note naming the round.
        return ToolStep(kind, input, id = host.newId(), note = if (ev.sub) "$name 的子助手" else "")
    }

    /** Claude 要权限：照档位、规则和检查员放行，否则挂在步骤上等用户定。 */
    private suspend fun permission(convId: String, msgId: String, ev: ClaudeCli.Permission, name: String, open: MutableMap<String, String>): String {
        // Only a string "command" field counts as a command; edit tools get a null command, which
        // gate reads as a file edit.
        val cmd = (ev.input["command"] as? kotlinx.serialization.json.JsonPrimitive)?.content
        val edits = ev.toolName in setOf("Write", "Edit", "MultiEdit", "NotebookEdit")
        // A request with neither a command nor an edit tool is allowed without a step or a check.
        if (cmd == null && !edits) return ClaudeCli.allow(ev.requestId, ev.input)
        // Takes the newest id-less queued call, unlike ToolResult, which takes the oldest.
        val queued = open.keys.lastOrNull { it.startsWith("#") }
        // Reuses the step already open for this tool-use id, or else the newest queued one, or
        // else creates a step from the request itself.
        val id = open[ev.toolUseId] ?: queued?.let { open.remove(it) } ?: addStep(convId, msgId, claudeStep(ClaudeCli.ToolUse(ev.toolUseId, ev.toolName, ev.input, false), name))
        // Re-keys the step under the request's tool-use id, so the later ToolResult with that id
        // closes the same step.
        open[ev.toolUseId] = id
        // The action shown to the checker is the tool name plus its input, cut to 3,000
        // characters.
        val (ok, note) = gate(convId, msgId, id, "${ev.toolName} ${ev.input.toString().take(3000)}", cmd)
        // A denial with no note is sent with "用户没同意" as the reason.
        return if (ok) ClaudeCli.allow(ev.requestId, ev.input) else ClaudeCli.deny(ev.requestId, note.ifBlank { "用户没同意" })
    }

    /** 写码的是 Codex / Gemini CLI。 */
    private suspend fun agentTask(convId: String, msg: Message, task: Message, spec: CodeSpec, backup: CodeBackup) {
        // CLI agents get attachment text only; vision is off and images are dropped.
        val (text, _) = host.attachmentParts(task, latest = true, vision = false)
        // Prompt order: memories, the project-doc rule, unread project docs, recent history, then
        // the task with attachment text; listOfNotNull drops missing memories and history.
        val prompt = (listOfNotNull(memoriesFor(convId, task.content), ProjectDoc.RULE) + projectDocs(spec) +
            listOfNotNull(history(convId, msg.id), task.content + text)).joinToString("\n\n")
        // PLAN mode runs the agent read-only; stream=true puts text and steps live onto the
        // message.
        val r = agentRound(convId, msg.id, spec.providerId, spec.modelId, prompt, spec, backup, spec.mode == CodeMode.PLAN, true)
        // Status is ERROR when the round reports an error and DONE otherwise; usage is saved
        // either way.
        host.updateMessage(convId, msg.id) {
            if (r.error != null) it.copy(status = MsgStatus.ERROR, error = r.error, usage = r.usage)
            else it.copy(status = MsgStatus.DONE, usage = r.usage)
        }
    }

    /** Codex / Gemini 跑一轮：提示词从 stdin 进，json 事件逐行落进消息。 */
    private suspend fun agentRound(
        convId: String, msgId: String, agent: String, model: String, prompt: String, spec: CodeSpec,
        backup: CodeBackup, readOnly: Boolean, stream: Boolean,
    ): CliRound {
        val code = host.state.settings.code
        // Any agent id other than CODEX is run as gemini.
        val kind = if (agent == CodeSpec.CODEX) "codex" else "gemini"
        val name = CodeSpec.agentName(agent)
        val exe = AgentCli.findExe(kind, if (kind == "codex") code.codexPath else code.geminiPath)
            ?: return CliRound(Usage(), msgId, error = "没找到 $name：先装好，或者到 设置 → Code 填它的位置")
        val roots = roots(spec)
        // Snapshot of all roots before start, compared by finishRound at the end.
        val snap = withContext(Dispatchers.IO) { Snapshot.take(roots) }
        val cmd = ClaudeCli.launcher(exe) + AgentCli.args(kind, model, readOnly, spec.isAuto, spec.extraPaths)
        val proc = startProcess(cmd, spec, host.state.settings)
            .getOrElse { return CliRound(Usage(), msgId, error = "$name 启动不了：${it.message}") }
        // The whole prompt goes in on stdin, and closing the input right away tells the CLI
        // nothing more is coming.
        proc.send(prompt)
        proc.closeInput()
        val open = LinkedHashMap<String, String>()
        val stopped = Ref.BooleanRef().apply { element = true }
        val out = StringBuilder()
        var done: AgentCli.Done? = null
        try {
            for (line in proc.lines) for (ev in AgentCli.parse(kind, line)) when (ev) {
                is AgentCli.Session -> {}
                is AgentCli.Text -> {
                    // Delta text is appended as it comes; a whole new block after earlier text is
                    // separated by a blank line.
                    val t = if (ev.delta || out.isEmpty()) ev.text else "\n\n" + ev.text
                    out.append(t)
                    if (stream) host.appendDelta(convId, msgId, t, "")
                }
                is AgentCli.Thinking -> if (stream) host.appendDelta(convId, msgId, "", ev.text + "\n")
                is AgentCli.Tool -> {
                    // Three cases: an unseen, unfinished tool opens a step; a finished tool with
                    // an open step closes it; a finished tool that was never opened becomes one
                    // complete step.
                    val id = open[ev.id]
                    // The agent's name goes in the step note only when not streaming, which is how
                    // worker steps are labelled.
                    if (id == null && !ev.done) open[ev.id] = addStep(convId, msgId, ToolStep(ev.kind, ev.summary, id = host.newId(), note = if (stream) "" else name))
                    else if (id != null) { open.remove(ev.id); setStep(convId, msgId, id) { it.copy(ok = ev.ok, output = ev.output.take(20_000)) } }
                    else addStep(convId, msgId, ToolStep(ev.kind, ev.summary, ok = ev.ok, id = host.newId(), output = ev.output.take(20_000)))
                }
                is AgentCli.Note -> {}
                is AgentCli.Done -> done = ev
            }
            stopped.element = false
        } finally {
            withContext(NonCancellable + Dispatchers.IO) {
                // The round just closes the process, with no interrupt request, and still records
                // changed files.
                ClaudeRoundClose(proc).run()
                finishRound(snap, convId, msgId, roots, backup, name, stopped, open)
            }
        }
        // A missing Done means an early exit; the error carries up to 1,500 characters of stderr.
        val d = done ?: return CliRound(Usage(), msgId, out.toString(), error = "$name 没说完就退出了：" + proc.stderrTail().take(1500))
        return CliRound(d.usage, msgId, out.toString(), error = d.error)
    }

    /** 开发流程：开发做，审查/测试查，没过就带着意见再做，最多 [CodeSpec.FLOW_ROUNDS] 轮。 */
    private suspend fun flowTask(scope: CoroutineScope, convId: String, msg: Message, task: Message, spec: CodeSpec, backup: CodeBackup) {
        // Only review and test seats present in the team act as checkers; with neither, results
        // are empty and the loop ends after one round.
        val checkers = listOf("review", "test").filter { spec.seat(it) != null }
        var ask = task.content
        // Runs at most CodeSpec.FLOW_ROUNDS rounds and stops early once every checker passes.
        for (round in 1..CodeSpec.FLOW_ROUNDS) {
            // Re-reads the spec each round so setting changes made during the flow apply, and
            // falls back to the starting spec if the conversation is gone.
            val cur = host.state.conversation(convId)?.code ?: spec
            host.appendDelta(convId, msg.id, "\n\n**第 $round 轮**：开发在做…\n", "")
            val dev = assignRole(convId, msg.id, "dev", ask, "第 $round 轮", cur, backup)
            // loopFlowResults yields one (role, reply) pair per checker for this round's dev
            // output.
            val results = scope.loopFlowResults(checkers, this, convId, msg, task, dev, round, cur, backup)
            // A checker passes only if its reply ends with 【通过】; "…【不通过】" fails because its last
            // four characters are 不通过】.
            val failed = results.filter { (_, t) -> !t.trimEnd().endsWith("【通过】") }
            host.appendDelta(convId, msg.id, results.joinToString("") { (who, t) -> "\n\n**${TeamSeat.label(who)}**：${t.trim()}" }, "")
            if (failed.isEmpty()) break
            // The next dev request restates the original task, the previous dev reply and every
            // failing comment.
            ask = "用户的任务：\n${task.content}\n\n上一轮交回的：\n$dev\n\n这些意见要改：\n" +
                failed.joinToString("\n\n") { (who, t) -> "${TeamSeat.label(who)}：$t" }
        }
        // Marked DONE whether or not the last round passed; the verdicts are already in the text.
        host.updateMessage(convId, msg.id) { it.copy(status = MsgStatus.DONE) }
    }

    /** 普通模型带工具做。 */
    private suspend fun nativeTask(convId: String, msg: Message, task: Message, spec: CodeSpec, backup: CodeBackup) {
        val p = host.state.provider(spec.providerId)
        // A null provider throws, which runTask shows as the error; after this check the p!! below
        // cannot fail.
        providerProblem(p)?.let { throw IllegalStateException(it) }
        // Vision is on only when the chosen model is found and flagged for it.
        val vision = p!!.models.firstOrNull { it.id == spec.modelId }?.vision == true
        // The working list starts with the system prompt, followed by history and the new task.
        val working = mutableListOf(sysMsg(systemPrompt(convId, spec, task.content, "")))
        working += historyMessages(convId, msg.id, task, vision, LocalModel.slimOn(spec, p))
        // The text part of the result is ignored because the loop already streamed it; PLAN makes
        // the loop read-only, and false marks it as the lead rather than a sub-agent.
        val (_, usage) = nativeLoop(convId, msg, msg.id, p, spec, backup, working, vision, spec.mode == CodeMode.PLAN, false)
        host.updateMessage(convId, msg.id) { it.copy(status = MsgStatus.DONE, usage = usage) }
    }

    // ───────────── 团队 ─────────────

    fun seatLabel(seat: TeamSeat): String =
        TeamSeat.label(seat.role) + "（" + (if (seat.isAgent) CodeSpec.agentLabel(seat.providerId, seat.modelId) else seat.modelId) + "）"

    /** 团长有端口才给它 MCP 配置文件。 */
    internal fun portSetup(port: Int?, session: Commander.Session): File? = port?.let { createMcpConfigFile(it, session) }

    // True only when the conversation exists, has a code spec and that spec is set to unattended.
    internal fun unattended(convId: String): Boolean = host.state.conversation(convId)?.code?.unattended == true

    /** 把一份活交给团队里的一个角色，回它交回的话（加上程序记的改动）。 */
    internal suspend fun assignRole(
        convId: String, msgId: String, role: String, task: String, name: String, cur: CodeSpec, backup: CodeBackup,
        check: Boolean = false,
    ): String {
        // A missing seat comes back as reply text instead of an exception, so the caller passes it
        // on like any answer.
        val seat = cur.seat(role) ?: return "团队里没有「${TeamSeat.label(role)}」"
        val label = TeamSeat.label(role)
        // The duty text is the third element of the matching ROLES entry, or empty when none
        // matches.
        val duty = TeamSeat.ROLES.firstOrNull { it.first == role }?.third.orEmpty()
        // Checker roles are told to end with a 【通过】 or 【不通过】 line, which flowTask's pass test
        // reads.
        val intro = "你是团队里的「$label」：$duty。文件夹：${cur.folder}。" +
            if (check) "最后单独一行写【通过】或【不通过】。" else "做完说清楚做了什么、还剩什么。"
        // Each assignment gets its own "agent" step, whose output later holds the role's reply.
        val stepId = addStep(convId, msgId, ToolStep("agent", "${seatLabel(seat)}：$name", id = host.newId()))
        // RoleChanges is a coroutine context element: collectChanges looks it up with
        // coroutineContext[RoleChanges] and records the files this role changed.
        val changes = RoleChanges()
        val text = try {
            // Running inside withContext(changes) is what makes the role's file changes land in
            // this tracker; the change summary is appended only for non-checker roles.
            withContext(changes) { speakForRole(seat, convId, msgId, label, name, intro, task, role, cur, backup) } +
                if (check) "" else changes.summary()
        } catch (e: CancellationException) {
            // On cancellation the step is marked "停下了" and failed under NonCancellable, then the
            // cancellation is rethrown.
            withContext(NonCancellable) { setStep(convId, msgId, stepId) { it.copy(output = "停下了", ok = false) } }
            throw e
        }
        setStep(convId, msgId, stepId) { it.copy(output = text.take(20_000)) }
        return text
    }

    internal suspend fun claudeWorker(
        convId: String, msgId: String, seat: TeamSeat, brief: String, text: String, isReviewer: Boolean,
        resume: CodeSpec, backup: CodeBackup,
    ): String {
        // A missing executable is reported as reply text, so the lead's order comes back as not
        // done.
        val exe = ClaudeCli.findExe(host.state.settings.code.claudePath) ?: return "没找到 Claude Code，这张单子没做。"
        // Runs on the seat's model with no external session; reviewers are forced into PLAN so
        // they cannot edit.
        val spec = resume.copy(modelId = seat.modelId, mode = if (isReviewer) CodeMode.PLAN else resume.mode, externalSession = "")
        val task = Message(host.newId(), convId, Role.USER, "user", text, createdAt = host.now())
        val instr = loopClaudeInstr(listOf(brief, ProjectDoc.WORKER_RULE))
        // An empty resume starts a fresh session, and stream=false keeps the round from writing
        // deltas or saving a session id on the lead's message.
        val r = try { claudeRound(convId, msgId, task, spec, exe, "", instr, backup, stream = false, name = brief) } finally { instr.delete() }
        // An error takes priority, then a usage limit, then the worker's text.
        return r.error?.let { "出错了：$it" } ?: if (r.limited) "Claude 额度用完了，这张单子没做完。" else r.text
    }

    // Uses the conversation's current spec and backup; a reviewer runs read-only and nothing is
    // streamed.
    internal suspend fun agentWorker(convId: String, msgId: String, seat: TeamSeat, brief: String, text: String, isReviewer: Boolean): String {
        val spec = host.state.conversation(convId)?.code ?: return "对话没了"
        val r = agentRound(convId, msgId, seat.providerId, seat.modelId, "$brief\n${ProjectDoc.WORKER_RULE}\n\n$text", spec, host.backupOf(convId), isReviewer, false)
        return r.error?.let { "出错了：$it" } ?: r.text
    }

    /** 模型服务用不了的原因；能用回 null。 */
    internal fun providerProblem(prov: ProviderConfig?): String? = if (prov == null) "找不到这个模型服务" else null

    /** 普通模型当一个子助手做一张单子，回它最后的话。 */
    internal suspend fun subAgent(
        convId: String, msgId: String, task: String, budget: String, prov: ProviderConfig, modelId: String,
        resume: CodeSpec, backup: CodeBackup, hasVision: Boolean, extra: String, isReviewer: Boolean, who: String,
    ): String {
        // Only the model changes; folder, mode and permissions come from the lead's spec.
        val spec = resume.copy(modelId = modelId)
        // This Message is created here but not passed to addMessage; steps still attach to msgId,
        // passed alongside it.
        val stream = Message(host.newId(), convId, Role.AI, CODE_ID, "", createdAt = host.now())
        // Built with lead=false, so the worker rule replaces the project-doc rule; the sub-agent's
        // identity and budget go after the extra text.
        val working = mutableListOf(sysMsg(systemPrompt(convId, spec, task, "$extra\n你这次的身份：$who。$budget", lead = false)), userMsg(task))
        // The final true marks a sub-agent loop; first is the text it returns.
        return nativeLoop(convId, stream, msgId, prov, spec, backup, working, hasVision, isReviewer, true).first
    }

    internal suspend fun assign(convId: String, msgId: String, t: ToolCall, spec: CodeSpec, backup: CodeBackup): String {
        val a = args(t)
        // A blank name falls back to the task's first line, cut to 16 characters.
        return assignRole(convId, msgId, a.s("role"), a.s("task"), a.s("name").ifBlank { a.s("task").lineSequence().first().take(16) }, spec, backup)
    }

    internal suspend fun spawn(convId: String, msgId: String, t: ToolCall, p: ProviderConfig, spec: CodeSpec, backup: CodeBackup, vision: Boolean): String {
        val a = args(t)
        // The step label uses the given name, or the first 30 characters of the task.
        val stepId = addStep(convId, msgId, ToolStep("agent", "子助手：" + a.s("name").ifBlank { a.s("task").take(30) }, id = host.newId()))
        // The name doubles as the budget text, and read_only makes the sub-agent a reviewer.
        val out = subAgent(convId, msgId, a.s("task"), a.s("name"), p, spec.modelId, spec, backup, vision, "", a.b("read_only"), "子助手")
        setStep(convId, msgId, stepId) { it.copy(output = out.take(20_000)) }
        return out
    }

    // ───────────── 步骤与改动 ─────────────

    /** 往消息上挂一个步骤，回步骤 id；textAt 记在正文此刻的位置。 */
    internal fun addStep(convId: String, msgId: String, step: ToolStep): String {
        // A negative textAt is replaced with the current trimmed text length, so the step is
        // pinned where the text stood: content "  done\n" gives 4.
        host.updateMessage(convId, msgId) { m ->
            m.copy(tools = m.tools + step.copy(textAt = if (step.textAt >= 0) step.textAt else m.content.trim().length))
        }
        // The step's own id is returned, so callers can update it later with setStep.
        return step.id
    }

    internal fun setStep(convId: String, msgId: String, stepId: String, f: (ToolStep) -> ToolStep) {
        // Replaces only the step with this id; an unknown id leaves the message unchanged.
        host.updateMessage(convId, msgId) { m -> m.copy(tools = m.tools.map { if (it.id == stepId) f(it) else it }) }
    }

    /** 一轮收尾：把快照以来改过的文件记成改动步骤（原件进备份，可逐个拒绝）。 */
    internal suspend fun collectChanges(
        convId: String, msgId: String, snap: Snapshot, roots: List<File>, backup: CodeBackup, name: String, final: Boolean,
    ) {
        // The first root is the project folder and the rest are extra paths; if no guard can be
        // built, absolute paths are shown instead.
        val guard = runCatching { CodeGuard(roots.first(), roots.drop(1).map { it.path }) }.getOrNull()
        // CollectChangesLoader lists files that differ from the snapshot.
        for (ch in CollectChangesLoader(snap, roots).load()) {
            // One fresh id serves as the step id, the change id and the backup key, which review
            // and revert pass to restore.
            val stepId = host.newId()
            // The original is saved under that id before the change is recorded.
            CollectChangesBackup(backup, stepId, ch).run()
            val path = ch.file.absolutePath
            val shown = guard?.relative(ch.file) ?: path
            // Files too big for a diff get a bare FileChange with id and path, and are reported to
            // the role tracker as big.
            val fc = if (ch.tooBig) {
                coroutineContext[RoleChanges]?.addBig(path)
                FileChange(stepId, path)
            } else {
                // When the changed bytes cannot be read, the after-text is taken as empty and the
                // diff shows everything removed.
                val after = if (ChangeBytesReader(ch).read() == null) "" else FileTextReader(ch.file).read()
                // The before-text is decoded as UTF-8, and a file that did not exist before diffs
                // against "".
                val d = CodeDiff.make(shown, ch.before?.toString(Charsets.UTF_8).orEmpty(), after)
                FileChange(stepId, path, d.text, d.added, d.removed, created = !ch.existed)
                    .also { coroutineContext[RoleChanges]?.add(it, ch.deleted) }
            }
            // Deleted beats new: a file that did not exist before counts as "write", anything else
            // as "edit".
            val kind = if (ch.deleted) "delete" else if (!ch.existed) "write" else "edit"
            // The note joins the round name and "中途停下时改的" for changes collected from a round that
            // did not finish; blank parts are left out.
            addStep(convId, msgId, ToolStep(kind, shown, id = stepId, change = fc,
                note = listOfNotNull(name.takeIf { it.isNotBlank() }, "中途停下时改的".takeIf { !final }).joinToString("，")))
        }
    }

    /** 收下或拒绝一处改动：拒绝就用原件盖回去。 */
    private fun review(convId: String, changeId: String, accept: Boolean): CommandResult {
        // The lookup accepts either the change id or the step id.
        val (m, step) = findChange(convId, changeId) ?: return CommandResult(false, "找不到这处改动")
        val ch = step.change ?: return CommandResult(false, "找不到这处改动")
        // Accepting only marks the step; rejecting first copies the original back, and fails if
        // the backup has none.
        if (!accept && !host.backupOf(convId).restore(ch.id, File(ch.path))) return CommandResult(false, "这处改动没有留原件，撤不回去")
        setStep(convId, m.id, step.id) { it.copy(approval = if (accept) "accepted" else "rejected") }
        return CommandResult(true)
    }

    private fun findChange(convId: String, changeId: String): Pair<Message, ToolStep>? {
        // Returns the first message and step whose change id matches, or whose step id matches and
        // carries a change.
        for (m in host.messagesOf(convId)) for (t in m.tools) if (t.change?.id == changeId || (t.id == changeId && t.change != null)) return m to t
        return null
    }

    /** 撤销一次任务的全部改动：从后往前用原件盖回去。 */
    private fun revertTask(convId: String, messageId: String): CommandResult {
        // Works on one message's steps only.
        val m = host.messagesOf(convId).firstOrNull { it.id == messageId } ?: return CommandResult(false, "找不到这条消息")
        val backup = host.backupOf(convId)
        var n = 0
        // Newest first, so when a file changed several times the last restore writes the earliest
        // original and the file ends as it was before the task.
        for (t in m.tools.reversed()) {
            val c = t.change ?: continue
            // Changes already rejected were restored earlier and are skipped.
            if (t.approval == "rejected") continue
            if (revertTaskRestore(backup, c, File(c.path))) {
                // The count and the rejected mark cover only restores that succeeded.
                n++
                setStep(convId, m.id, t.id) { it.copy(approval = "rejected") }
            }
        }
        return CommandResult(true, "撤回了 $n 处改动")
    }

    /** 回到这里：这条消息之后的改动全撤，之后的消息删掉。 */
    private fun rewind(convId: String, messageId: String): CommandResult {
        // Everything after the chosen message is undone; the message itself is kept.
        val all = host.messagesOf(convId)
        val at = all.indexOfFirst { it.id == messageId }
        if (at < 0) return CommandResult(false, "找不到这条消息")
        // Cancels any running task first so it does not keep writing while files are restored.
        host.cancel(convId)
        val later = all.drop(at + 1)
        val backup = host.backupOf(convId)
        // Newest message and newest step first, for the same reason as in revertTask; rejected
        // changes are skipped.
        for (m in later.reversed()) for (t in m.tools.reversed()) {
            val c = t.change ?: continue
            if (t.approval != "rejected") rewindRestore(backup, c, File(c.path))
        }
        host.removeMessages(convId, later.map { it.id })
        // The external session is cleared because the CLI's own history would still hold the
        // removed turns.
        host.updateCode(convId) { it.copy(externalSession = "") }
        return CommandResult(true)
    }

    // ───────────── git / 终端 ─────────────

    private suspend fun git(convId: String, op: String, message: String): CommandResult {
        val spec = host.state.conversation(convId)?.code ?: return CommandResult(false, "没有这个 Code 对话")
        val runner = host.runner ?: return CommandResult(false, "这台设备不能跑 git")
        val s = host.state.settings
        // The GitHub helper uses the shell, proxy and gh path from settings.
        val gh = com.ixratix.jixunying.engine.code.GitHub(runner, s.code.shell, s.proxy, s.code.ghPath)
        val dir = File(spec.folder)
        val r = when (op) {
            "repo" -> return CommandResult(true, data = kotlinx.serialization.json.JsonObject(
                gh.repo(dir).mapValues { kotlinx.serialization.json.JsonPrimitive(it.value) }).toString())
            "status" -> gh.status(dir).let { com.ixratix.jixunying.engine.code.GitHub.Result(it.first, it.second) }
            "commit" -> host.commitLocal(dir, message).let { com.ixratix.jixunying.engine.code.GitHub.Result(it.first, it.second) }
            "push" -> gh.push(dir)
            "pr" -> gh.pr(dir).also { r -> if (r.ok) Regex("https://\\S+").find(r.text)?.let { u -> host.updateCode(convId) { it.copy(prUrl = u.value) } } }
            "create" -> gh.create(dir, dir.name, true, message)
            "init" -> gh.initLocal(dir, message)
            "checks" -> gh.prChecks(dir)?.let { (url, state, checks) ->
                com.ixratix.jixunying.engine.code.GitHub.Result(true, "$url $state\n" + checks.joinToString("\n") { "${it.first}：${it.second}" })
            } ?: com.ixratix.jixunying.engine.code.GitHub.Result(false, "取不到检查结果")
            "failed" -> com.ixratix.jixunying.engine.code.GitHub.Result(true, gh.failedLog(dir))
            "merge" -> gh.autoMerge(dir)
            else -> return CommandResult(false, "不认识的 git 操作：$op")
        }
        // On success the message is empty; on failure it holds up to 2,000 characters of output.
        // The full text always goes in data.
        return CommandResult(r.ok, if (r.ok) "" else r.text.take(2000), r.text)
    }

    /** 终端：在项目文件夹里跑一条命令，回输出。 */
    private suspend fun term(convId: String, command: String): CommandResult {
        val spec = host.state.conversation(convId)?.code
        // Uses the conversation's folder, or else the local workspace, or fails if there is
        // neither.
        val dir = spec?.folder?.let { File(it) } ?: host.localWorkspace() ?: return CommandResult(false, "没有可用的文件夹")
        val runner = host.runner ?: return CommandResult(false, "这台设备不能跑命令")
        val c = host.state.settings.code
        val r = runner.run(command, dir, c.shell, c.commandTimeoutSec)
        // A timeout adds "（超时了）" after whatever output was captured.
        val out = r.output + if (r.timedOut) "\n（超时了）" else ""
        // Success means exit code 0; a null exit code is shown as "?".
        return CommandResult(r.exitCode == 0, if (r.exitCode == 0) "" else "退出码 ${r.exitCode ?: "?"}", out)
    }

    private suspend fun runHook(convId: String, msgId: String, hook: String, spec: CodeSpec) {
        // Without a runner the hook is skipped silently.
        val runner = host.runner ?: return
        val c = host.state.settings.code
        val r = runner.run(hook, File(spec.folder), c.shell, c.commandTimeoutSec)
        // The hook shows up as a "run" step on the task's message, marked failed on a non-zero
        // exit.
        addStep(convId, msgId, ToolStep("run", hook, ok = r.exitCode == 0, id = host.newId(), output = r.output, note = "任务收尾的命令"))
    }

    // ───────────── 批准 ─────────────

    /**
     * 一个要改文件（[command] 为 null）或跑命令的动作能不能做：记住的命令规则、开放一切、接受编辑直接放行；
     * 自动 / 下发不看时先问检查员，检查员不放行时下发不看就不做、自动就再问用户。回 (同意, 备注)。
     */
    internal suspend fun gate(convId: String, msgId: String, stepId: String, action: String, command: String?): Pair<Boolean, String> {
        // A vanished conversation is refused without touching the step.
        val spec = host.state.conversation(convId)?.code ?: return false to "对话没了"
        val mark = { ok: Boolean, note: String -> setStep(convId, msgId, stepId) { it.copy(approval = if (ok) "allowed" else "denied", note = note) } }
        // A remembered rule lets a command through unless it is dangerous. This return does not
        // call mark, so the step gets no approval label.
        if (command != null && !CodeCommands.dangerous(command) && CodeCommands.allowedBy(command, spec.allowedCommands) != null) return true to ""
        // In PLAN mode the open-all, accept-edits and checker paths are skipped, and everything
        // not covered by a rule goes to the user.
        if (spec.mode != CodeMode.PLAN) {
            // Open-all allows everything, and accept-edits allows file edits, where command is
            // null.
            if (spec.openAll || (command == null && spec.mode == CodeMode.ACCEPT_EDITS)) return true to ""
            if (spec.autoMode || spec.unattended) {
                // 检查员回原话（JSON）或已判好的「允许：…」「不允许：…」
                val v = host.autoCheck(convId, requests[convId].orEmpty(), action)?.let { r ->
                    AutoJudge.parse(r) ?: listOf("允许：" to true, "不允许：" to false).firstOrNull { r.startsWith(it.first) }?.let { (p, ok) -> ok to r.removePrefix(p) }
                }
                // A pass from the checker is marked on the step with its reason.
                if (v?.first == true) return true.also { mark(true, "检查员放行：${v.second}") } to ""
                // When unattended, a refusal or missing verdict denies without asking the user. In
                // auto mode it falls through to approve.
                if (spec.unattended) return false to ("检查员没放行：" + (v?.second ?: "没给结论")).also { mark(false, it) }
            }
        }
        // Whatever the user decides is marked on the step as allowed or denied.
        return approve(convId, msgId, stepId, command).also { (ok, note) -> mark(ok, note) }
    }

    /** 挂着等用户定；放宽时把命令记成规则或换到接受编辑。回 (同意, 备注)。 */
    internal suspend fun approve(convId: String, msgId: String, stepId: String, command: String?): Pair<Boolean, String> {
        // The deferred is stored before the step shows "waiting", so a decision cannot arrive
        // before decide can find it.
        val d = CompletableDeferred<Pair<String, String>>()
        waits[stepId] = d
        setStep(convId, msgId, stepId) { it.copy(approval = "waiting") }
        // The finally removes the entry even when the wait is cancelled, so a later decide reports
        // that the step is no longer waiting.
        val (decision, note) = try { d.await() } finally { waits.remove(stepId) }
        // "widen" also loosens settings: a file edit switches the conversation to ACCEPT_EDITS,
        // and a command adds its prefix as a rule unless it is already there.
        if (decision == "widen") host.updateCode(convId) { s ->
            val rule = command?.let { CodeCommands.prefixOf(it) }
            when {
                command == null -> s.copy(mode = CodeMode.ACCEPT_EDITS)
                rule != null && rule !in s.allowedCommands -> s.copy(allowedCommands = s.allowedCommands + rule)
                else -> s
            }
        }
        // Both "allow" and "widen" count as yes; any other decision is a no.
        return (decision == "allow" || decision == "widen") to note
    }

    // ───────────── 提示词与历史 ─────────────

    internal fun roots(spec: CodeSpec): List<File> = listOf(File(spec.folder)) + spec.extraPaths.map { File(it) }

    // Recalled ids are reported to the host; a null or blank result gives null, so callers can
    // drop the part.
    private fun memoriesFor(convId: String, query: String, chars: Int = 3000): String? {
        val r = host.codeMemories(convId, query, chars) ?: return null
        host.noteRecalled(r.ids)
        return r.text.takeIf { it.isNotBlank() }?.let { "用户的记忆（参考）：\n$it" }
    }

    /** 这家自己不读的项目文档（CLAUDE.md、AGENTS.md）由程序读给它（见 [AgentProfiles]）。 */
    private fun projectDocs(spec: CodeSpec): List<String> {
        // Skips, ignoring case, the doc names this agent profile reads itself; others that exist
        // are read and cut to 8,000 characters, and a read failure yields only the heading.
        val reads = AgentProfiles.reads(host.state.settings.code, AgentProfiles.of(spec))
        return listOf("CLAUDE.md", ProjectDoc.FILE).filter { n -> reads.none { it.equals(n, true) } }.mapNotNull { n ->
            File(spec.folder, n).takeIf { it.isFile }?.let { f -> "项目说明（$n）：\n" + runCatching { f.readText() }.getOrDefault("").take(8000) }
        }
    }

    /** [lead] 为假是辅助（团队里的角色、子助手）：只做任务单，不碰项目文档。 */
    internal fun systemPrompt(convId: String, spec: CodeSpec, query: String, extra: String, lead: Boolean = true): String = buildString {
        append("你是「AI集训营」Code 栏里的写码助手，直接用工具读写这台电脑上的文件、跑命令，把用户的任务做完。回答用中文。\n")
        append("项目文件夹：").append(spec.folder).append('\n')
        if (spec.extraPaths.isNotEmpty()) append("也可以用：").append(spec.extraPaths.joinToString("、")).append('\n')
        append("命令外壳：").append(host.state.settings.code.shell).append("。今天：").append(beijingClock(host.now())).append('\n')
        // PLAN mode tells the model to look without changing anything and wait for approval.
        if (spec.mode == CodeMode.PLAN) append("现在是计划模式：只看不改，先列出打算怎么做，等用户同意。\n")
        // 本地模型守规矩（用户没填用默认那份），瘦身时记忆按它的量取
        val p = host.state.provider(spec.providerId)
        // Local providers get the rules from the Code settings.
        if (LocalModel.isLocal(p)) append("用户定的规矩：\n").append(LocalModel.rules(host.state.settings.code)).append('\n')
        // Leads get the project-doc rule and workers get the worker rule; project docs are added
        // in both cases.
        append(if (lead) ProjectDoc.RULE else ProjectDoc.WORKER_RULE).append('\n')
        projectDocs(spec).forEach { append(it).append('\n') }
        // With slimming on, the memory budget comes from the model entry; otherwise it is 3,000
        // characters.
        val chars = if (LocalModel.slimOn(spec, p)) LocalModel.memoryChars(p?.models?.firstOrNull { it.id == spec.modelId }) else 3000
        memoriesFor(convId, query, chars)?.let { append(it).append('\n') }
        // Adds the skills found in the project folder, trimmed.
        append(Skills.prompt(Skills.fromProject(File(spec.folder))).trim()).append('\n')
        if (extra.isNotBlank()) append(extra.trim()).append('\n')
    }

    /** 给普通模型的历史：有梗概先放梗概，再放之后的对话；最新一条带附件。 */
    private fun historyMessages(convId: String, msgId: String, task: Message, vision: Boolean, slim: Boolean): List<kotlinx.serialization.json.JsonObject> {
        // upTo is the summary's cutoff: only messages created after it are replayed, so summarised
        // turns are not sent twice.
        val (summary, upTo) = host.summaryOf(convId)
        // Excludes the streaming reply, the task itself and blank messages, then keeps the last
        // SLIM_HISTORY messages when slimming and the last 60 otherwise.
        val msgs = host.messagesOf(convId).filter { it.id != msgId && it.id != task.id && it.createdAt > upTo && it.content.isNotBlank() }
            .let { if (slim) it.takeLast(SLIM_HISTORY) else it.takeLast(60) }
        val parts = mutableListOf<CodeAgentHistoryPart>()
        if (summary.isNotBlank()) parts += CodeAgentHistoryPart("user", "（前面对话的梗概）\n$summary", emptyList())
        // Earlier user messages bring their attachment text only, with no images; assistant turns
        // are plain text.
        for (m in msgs) parts += if (m.role == Role.USER) CodeAgentHistoryPart("user", m.content + host.attachmentParts(m, false, vision).first, emptyList())
            else CodeAgentHistoryPart("assistant", m.content, emptyList())
        // Only the task, added last, carries images.
        val (text, images) = host.attachmentParts(task, true, vision)
        parts += CodeAgentHistoryPart("user", task.content + text, images)
        return parts.map { if (it.role == "user") userMsg(it.text, it.images) else assistantMsg(it.text, emptyList()) }
    }

    /** 给 CLI 的简短历史（它们的会话不接着上次，就把最近几句带上）。 */
    private fun history(convId: String, msgId: String): String? {
        // Skips the reply being written and blank messages; dropLast(1) then removes the task
        // message, which is sent separately. The last 6 remain, each cut to 1,500 characters.
        val msgs = host.messagesOf(convId).filter { it.id != msgId && it.content.isNotBlank() }.dropLast(1).takeLast(6)
        if (msgs.isEmpty()) return null
        return "前面的对话：\n" + msgs.joinToString("\n") { (if (it.role == Role.USER) "用户：" else "你：") + it.content.take(1500) }
    }
}
