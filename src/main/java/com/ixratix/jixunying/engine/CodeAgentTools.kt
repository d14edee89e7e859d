/*
 * Runs a coding turn in which the model may call tools. It builds OpenAI-style chat messages and
 * function-tool schemas. nativeLoop then calls loopChat over and over, appends the assistant reply
 * and one tool message per call to the shared working list, and stops when the model asks for no
 * tools or the step budget is spent. runTool dispatches each call by name on the IO dispatcher,
 * resolves paths through CodeGuard and records a ToolStep on the steps message. File changes go
 * through writeTool, which waits for approval, backs up the original and then writes. Sub-agent
 * calls are resolved first in one batch, and their results take the place of runTool.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.CodeBackup
import com.ixratix.jixunying.engine.code.CodeCommands
import com.ixratix.jixunying.engine.code.CodeGuard
import com.ixratix.jixunying.engine.code.CodeNudge
import com.ixratix.jixunying.engine.code.CodeRunnerRules
import com.ixratix.jixunying.model.CodeMode
import com.ixratix.jixunying.model.CodeSpec
import com.ixratix.jixunying.model.FileChange
import com.ixratix.jixunying.model.LocalModel
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.ProjectDoc
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.ToolStep
import com.ixratix.jixunying.model.Usage
import java.io.File
import java.nio.file.FileSystems
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// 普通模型带工具写码：一轮轮调模型、执行它要的工具，直到它不再要工具。

internal fun sysMsg(text: String): JsonObject = buildJsonObject { put("role", "system"); put("content", text) }

/**
 * With images the content becomes an array: one text part, then one image_url part per URL in
 * order. Without images it stays a plain string.
 */
internal fun userMsg(text: String, images: List<String> = emptyList()): JsonObject = buildJsonObject {
    put("role", "user")
    if (images.isEmpty()) put("content", text)
    else putJsonArray("content") {
        addJsonObject { put("type", "text"); put("text", text) }
        for (u in images) addJsonObject { put("type", "image_url"); putJsonObject("image_url") { put("url", u) } }
    }
}

/**
 * The tool_calls key is written only when there are calls, so a final plain answer carries no
 * empty array.
 */
internal fun assistantMsg(text: String, calls: List<ToolCall>): JsonObject = buildJsonObject {
    put("role", "assistant")
    put("content", text)
    if (calls.isNotEmpty()) putJsonArray("tool_calls") {
        for (c in calls) addJsonObject {
            put("id", c.id); put("type", c.type)
            putJsonObject("function") { put("name", c.name); put("arguments", c.arguments) }
        }
    }
}

/**
 * The tool_call_id must equal the id in the assistant's tool_calls entry so the model can pair
 * each reply with its call.
 */
internal fun toolMsg(id: String, text: String): JsonObject =
    buildJsonObject { put("role", "tool"); put("tool_call_id", id); put("content", text) }

/**
 * Blank arguments parse as "{}". Malformed JSON or a non-object falls back to an empty object, so
 * the getters below return their empty defaults instead of throwing.
 */
internal fun args(t: ToolCall): JsonObject =
    runCatching { Json.parseToJsonElement(t.arguments.ifBlank { "{}" }).jsonObject }.getOrDefault(JsonObject(emptyMap()))

/**
 * Returns "" for a missing key, a JSON null, or an object or array value.
 */
internal fun JsonObject.s(k: String): String = (this[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
/**
 * Anything that is not a primitive reading as true, including a missing key, counts as false.
 */
internal fun JsonObject.b(k: String): Boolean = (this[k] as? JsonPrimitive)?.booleanOrNull == true
/**
 * Accepts a number or a numeric string: 10 and "10" both give 10, while "1.5" gives null.
 */
internal fun JsonObject.i(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull ?: s(k).toIntOrNull()

/**
 * Builds one function-tool schema. Each Triple is read as (name, type, description), and
 * "required" is always written, empty when no names are given.
 */
private fun JsonObjectBuilder.fn(name: String, desc: String, vararg props: Triple<String, String, String>, required: List<String> = emptyList()) {
    put("type", "function")
    putJsonObject("function") {
        put("name", name); put("description", desc)
        putJsonObject("parameters") {
            put("type", "object")
            putJsonObject("properties") {
                for ((k, type, d) in props) putJsonObject(k) { put("type", type); put("description", d) }
            }
            putJsonArray("required") { required.forEach { add(it) } }
        }
    }
}

/**
 * Takes (name, description, type) and returns them in the (name, type, description) order that fn
 * destructures.
 */
private fun p(name: String, d: String, type: String = "string") = Triple(name, type, d)

/** 这一轮给模型的工具：只读时不给写、删、跑；子助手不再派单；精简模式只给 [SLIM_TOOLS]。 */
internal suspend fun CodeAgent.toolDefs(spec: CodeSpec, readOnly: Boolean, sub: Boolean, slim: Boolean): JsonArray = buildJsonArray {
    // Each tool is kept as a name paired with a builder lambda, so the slim filter can check the
    // name before any JSON is built.
    val all = buildList<Pair<String, JsonObjectBuilder.() -> Unit>> {
        add("list_folder" to { fn("list_folder", "列出文件夹里的文件和子文件夹。", p("path", "文件夹，相对项目文件夹；不填就是项目文件夹")) })
        add("find_files" to { fn("find_files", "按通配符找文件，比如 **/*.kt。", p("pattern", "通配符"), p("path", "从哪个文件夹找"), required = listOf("pattern")) })
        add("search_in_files" to { fn("search_in_files", "在文件里搜一段文字（正则），回文件和行号。", p("query", "要搜的正则"), p("path", "从哪个文件夹搜"), p("glob", "只搜这些文件，比如 *.kt"), required = listOf("query")) })
        add("read_document" to { fn("read_document", "读一个文件（文本按行号给；PDF、Word、Excel 抽成文字）。", p("path", "文件"), p("offset", "从第几行起", "integer"), p("limit", "读几行", "integer"), required = listOf("path")) })
        // Write, edit, delete and run tools are left out when read-only. read_output and
        // stop_process are still offered.
        if (!readOnly) {
            add("write_file" to { fn("write_file", "写一个文件（整份内容，没有就新建）。", p("path", "文件"), p("content", "全部内容"), required = listOf("path", "content")) })
            add("edit_file" to { fn("edit_file", "把文件里的一段原文换成新文字；原文要能唯一找到，除非 replace_all。", p("path", "文件"), p("old_string", "原文"), p("new_string", "换成"), p("replace_all", "全部替换", "boolean"), required = listOf("path", "old_string", "new_string")) })
            add("delete_file" to { fn("delete_file", "删掉一个文件。", p("path", "文件"), required = listOf("path")) })
            add("run_command" to { fn("run_command", "在项目文件夹里跑一条命令，回输出；background=true 时在后台跑（开服务之类），回编号。", p("command", "命令"), p("background", "后台跑", "boolean"), required = listOf("command")) })
        }
        add("read_output" to { fn("read_output", "看后台命令的输出。", p("id", "后台命令编号"), required = listOf("id")) })
        add("stop_process" to { fn("stop_process", "停掉后台命令。", p("id", "后台命令编号"), required = listOf("id")) })
        add("todo" to { fn("todo", Todos.DESC, p("items", "整张清单，一行一项"), required = listOf("items")) })
        add("web_search" to { fn("web_search", "联网搜索。", p("query", "搜什么"), required = listOf("query")) })
        add("fetch_url" to { fn("fetch_url", "读一个网页的文字。", p("url", "网址"), p("find", "只要和这个有关的部分"), required = listOf("url")) })
        add("preview" to { fn("preview", "打开网页截一张图看看（比如本机跑起来的页面）。", p("url", "网址"), p("width", "宽度像素，手机用 390", "integer"), required = listOf("url")) })
        if (!readOnly) add("git_commit" to { fn("git_commit", "把项目里的改动提交一次 git。", p("message", "提交说明"), required = listOf("message")) })
        // Sub-agents get neither spawn_agent nor assign_task, so they cannot start further
        // helpers. assign_task appears only with a non-empty team, and its description lists each
        // role with its seatLabel.
        if (!sub) {
            add("spawn_agent" to { fn("spawn_agent", "开一个子助手并行做一件独立的事，回它的结果。", p("task", "要它做什么、交回什么"), p("name", "短名字"), p("read_only", "只看不改", "boolean"), required = listOf("task")) })
            if (spec.team.isNotEmpty()) add("assign_task" to { fn("assign_task", "把任务单派给团队里的角色：" + spec.team.joinToString("；") { "${it.role} = ${seatLabel(it)}" }, p("role", "角色"), p("task", "任务单"), p("name", "短名字"), required = listOf("role", "task")) })
        }
    }
    // Slim mode keeps only the names in SLIM_TOOLS, in the order they were listed above.
    for ((name, b) in all) if (!slim || name in SLIM_TOOLS) addJsonObject(b)
    // MCP tools are added only outside slim mode, and their parameter schema is passed through
    // unchanged.
    if (!slim) for ((n, d, schema) in host.mcpToolDefs()) addJsonObject {
        put("type", "function")
        putJsonObject("function") { put("name", n); put("description", d); put("parameters", schema) }
    }
}

/** 调模型、执行工具，直到模型不再要工具；回 (最后的话, 用量)。 */
internal suspend fun CodeAgent.nativeLoop(
    convId: String, stream: Message, stepsMsgId: String, p: ProviderConfig, spec: CodeSpec, backup: CodeBackup,
    working: MutableList<JsonObject>, vision: Boolean, readOnly: Boolean, sub: Boolean,
): Pair<String, Usage> {
    // Slim mode also tightens the clip on tool output further down.
    val slim = LocalModel.slimOn(spec, p)
    val tools = toolDefs(spec, readOnly, sub, slim)
    // A maxSteps of 0 or less falls back to MAX_TOOL_USES. Every iteration is one model call, and
    // nudge rounds count too.
    val steps = host.state.settings.code.maxSteps.takeIf { it > 0 } ?: MAX_TOOL_USES
    var usage = Usage()
    var nudges = 0
    var last = ""
    repeat(steps) {
        val r = loopChat(convId, this, p, spec, working, tools, stream)
        // Usage is summed over every model call in the loop.
        usage = usage + r.usage
        last = r.content
        // The assistant message goes in before any tool runs, so the tool messages that follow sit
        // right after the calls they answer.
        working += assistantMsg(r.content, r.toolCalls)
        if (r.toolCalls.isEmpty()) {
            // A top-level reply with no tool calls that only announces work may be pushed once
            // more with CodeNudge.TEXT, at most MAX_PER_TASK times. return@repeat moves on to the
            // next iteration, which uses up a step.
            if (!sub && nudges < CodeNudge.MAX_PER_TASK && CodeNudge.announcedButIdle(r.content)) {
                nudges++
                working += userMsg(CodeNudge.TEXT)
                return@repeat
            }
            // Otherwise the reply without tool calls ends the loop with its text and the summed
            // usage.
            return last to usage
        }
        // Adds a blank-line separator so the next streamed text does not run into this round's
        // text.
        if (!sub) host.appendDelta(convId, stream.id, "\n\n", "")
        // All sub-agent calls of this round are handed to loopSubResults together. The result is a
        // map keyed by tool-call id.
        val subs = r.toolCalls.filter { it.name == "assign_task" || it.name == "spawn_agent" }
        val done = if (subs.isEmpty()) emptyMap() else loopSubResults(subs, this, convId, stream, spec, backup, p, vision)
        for (t in r.toolCalls) {
            // Every call, sub-agent ones included, gets exactly one tool message, in the order the
            // model gave them.
            val out = done[t.id] ?: runTool(convId, stepsMsgId, t, spec, backup, readOnly)
            // The limit is SLIM_TOOL_TOKENS * 2 in slim mode and 30,000 otherwise. Only the
            // clipped text, the pair's first element, is sent back.
            working += toolMsg(t.id, CodeRunnerRules.clip(out, if (slim) SLIM_TOOL_TOKENS * 2 else 30_000).first)
        }
    }
    // Reached only when every step was used and the model still wanted tools. The tail is streamed
    // for the top level and is appended to the returned text in every case.
    val tail = "（这一轮的步数用完了，先停在这里；要接着做就再说一声。）"
    if (!sub) host.appendDelta(convId, stream.id, "\n\n$tail", "")
    return "$last\n\n$tail" to usage
}

/** 执行一个工具调用，回给模型的文字；步骤挂在 [msgId] 上。 */
internal suspend fun CodeAgent.runTool(
    convId: String, msgId: String, t: ToolCall, spec0: CodeSpec, backup: CodeBackup, readOnly: Boolean,
): String {
    val a = args(t)
    // The conversation's current code spec is preferred, so a folder change made mid-turn takes
    // effect. spec0 is used when the conversation is gone.
    val spec = host.state.conversation(convId)?.code ?: spec0
    val guard = CodeGuard(File(spec.folder), spec.extraPaths)
    // A blank argument means ".". The result is null when the guard cannot resolve the path or the
    // path is out of scope.
    fun file(k: String = "path"): File? = a.s(k).ifBlank { "." }.let { guard.resolve(it) }?.takeIf { guard.inScope(it) }
    val outside = "这个路径不在项目文件夹里（或者写法不对）：${a.s("path")}"
    val code = host.state.settings.code
    // The whole dispatch runs on Dispatchers.IO because most branches touch files, processes or
    // the network.
    return withContext(Dispatchers.IO) {
        when (t.name) {
            "list_folder" -> {
                val dir = file() ?: return@withContext outside
                step(convId, msgId, "list", guard.relative(dir)) {
                    // A null listFiles (unreadable or not a folder) gives an error text. At most
                    // 500 entries are listed, folders marked with a trailing slash.
                    val items = dir.listFiles()?.sortedWith(FilesByName()) ?: return@step "读不了这个文件夹"
                    items.take(500).joinToString("\n") { if (it.isDirectory) it.name + "/" else "${it.name}  (${it.length()} 字节)" }.ifBlank { "（空文件夹）" }
                }
            }
            "find_files" -> {
                val dir = file() ?: return@withContext outside
                val pat = a.s("pattern")
                step(convId, msgId, "find", pat) {
                    val fs = FileSystems.getDefault()
                    val found = mutableListOf<File>()
                    val root = if (pat.startsWith("**/")) fs.getPathMatcher("glob:" + pat.removePrefix("**/")) else null
                    FindFilesScan(Ref.IntRef(), dir, fs.getPathMatcher("glob:$pat"), root, found, true, guard).run()
                    // Newest files come first, capped at 200 paths relative to the project.
                    found.sortedWith(FilesByLastModifiedDesc()).take(200).joinToString("\n") { guard.relative(it) }.ifBlank { "没找到" }
                }
            }
            "search_in_files" -> {
                val dir = file() ?: return@withContext outside
                val q = a.s("query")
                step(convId, msgId, "grep", q) {
                    // An invalid regex is searched as literal text, so "foo(" finds the characters
                    // foo(.
                    val re = runCatching { Regex(q) }.getOrElse { Regex(Regex.escape(q)) }
                    val fs = FileSystems.getDefault()
                    val files = mutableListOf<File>()
                    val glob = a.s("glob").ifBlank { "*" }
                    FindFilesScan(Ref.IntRef(), dir, fs.getPathMatcher("glob:**/$glob"), fs.getPathMatcher("glob:$glob"), files, true, guard).run()
                    val hits = mutableListOf<String>()
                    for (f in files.sortedWith(FilesByName())) {
                        // Once 200 hits are collected the remaining files are skipped, as is any
                        // file over 2,000,000 bytes.
                        if (hits.size >= 200 || f.length() > 2_000_000) continue
                        val text = runCatching { f.readText() }.getOrNull() ?: continue
                        // Text containing a NUL character is treated as binary and not searched.
                        if ('\u0000' in text) continue
                        text.lineSequence().forEachIndexed { n, line ->
                            if (hits.size < 200 && re.containsMatchIn(line)) hits += "${guard.relative(f)}:${n + 1}: ${line.trim().take(300)}"
                        }
                    }
                    hits.joinToString("\n").ifBlank { "没搜到" }
                }
            }
            "read_document" -> {
                val f = file() ?: return@withContext outside
                step(convId, msgId, "read", guard.relative(f)) {
                    if (!f.isFile) return@step "没有这个文件"
                    val bytes = readFileBytes(f) ?: return@step "读不了"
                    val raw = bytes.toString(Charsets.UTF_8)
                    // A NUL in the decoded bytes sends the file through readFileExtract. A blank
                    // extraction is reported with its note.
                    val text = if ('\u0000' !in raw) raw else readFileExtract(f).let { (x, note) -> x?.takeIf { it.isNotBlank() } ?: "读不出文字：$note" }
                    // offset is 1-based, and values below 1 become 1. limit defaults to 2000 and
                    // is at least 1.
                    val from = (a.i("offset") ?: 1).coerceAtLeast(1)
                    val lines = text.lines()
                    val n = (a.i("limit") ?: 2000).coerceAtLeast(1)
                    lines.drop(from - 1).take(n).mapIndexed { k, l -> "${from + k}\t$l" }.joinToString("\n") +
                        if (from - 1 + n < lines.size) "\n…（共 ${lines.size} 行，用 offset 接着读）" else ""
                }
            }
            "write_file", "edit_file", "delete_file" -> {
                // The mode is checked here too, so plan mode refuses changes even though the tools
                // are offered.
                if (readOnly || spec.mode == CodeMode.PLAN) return@withContext "现在只看不改（计划模式或只读），不能改文件"
                val f = file() ?: return@withContext outside
                val rel = guard.relative(f)
                // CLAUDE.md 是用户的规矩，用户提到它才改；AGENTS.md 只在口令时写
                val ask = requests[convId].orEmpty()
                // Both checks look at the user's recorded request text for this conversation,
                // requests[convId].
                if (ProjectDoc.isUserRules(rel) && !ProjectDoc.askedRules(ask)) return@withContext "$rel 是用户自己写的规矩，照做，不改"
                if (ProjectDoc.isDoc(rel) && !ProjectDoc.asked(ask)) return@withContext "平时不改 ${ProjectDoc.FILE}，用户说「可以写了」再写"
                writeTool(convId, msgId, t.name, a, f, rel, spec, backup)
            }
            "run_command" -> {
                if (readOnly || spec.mode == CodeMode.PLAN) return@withContext "现在只看不改（计划模式或只读），不能跑命令"
                val cmd = a.s("command")
                // 本地模型的命令可能出工作区：有原因就交给用户批准，原因写在步骤上
                val risk = if (LocalModel.isLocal(host.state.provider(spec.providerId))) LocalWorkspace.commandRisk(cmd, host.localWorkspace() ?: File(spec.folder)) else null
                // The step is added before any approval, so the user sees the command and any risk
                // note while deciding.
                val id = addStep(convId, msgId, ToolStep("run", cmd, id = host.newId(), note = risk.orEmpty()))
                // Without a risk the usual gate decides. With a risk, approve asks explicitly, and
                // the step records allowed or denied with the user's note or else the risk.
                val (ok, note) = if (risk == null) gate(convId, msgId, id, "在 ${spec.folder} 里跑命令：$cmd", cmd)
                    else approve(convId, msgId, id, cmd).also { (y, n) -> setStep(convId, msgId, id) { it.copy(approval = if (y) "allowed" else "denied", note = n.ifBlank { risk }) } }
                if (!ok) return@withContext "没同意跑这条命令" + note.takeIf { it.isNotBlank() }?.let { "：$it" }.orEmpty()
                // Background commands return at once with an id. A null id from startBackground
                // marks the step failed.
                if (a.b("background")) {
                    val bg = host.startBackground(convId, cmd, File(spec.folder))
                    setStep(convId, msgId, id) { it.copy(ok = bg != null, output = bg?.let { "后台编号 $it" } ?: "起不了后台命令") }
                    return@withContext bg?.let { "在后台跑起来了，编号 $it；用 read_output 看输出。" } ?: "这台设备起不了后台命令"
                }
                // Without a runner the step is marked failed with the same text that goes back to
                // the model.
                val runner = host.runner ?: return@withContext "这台设备不能跑命令".also { setStep(convId, msgId, id) { s -> s.copy(ok = false, output = it) } }
                val r = runner.run(cmd, File(spec.folder), code.shell, code.commandTimeoutSec)
                // A null exit code is shown as "?". A timeout adds a note but still reports the
                // exit code.
                val out = r.output + (if (r.timedOut) "\n（超时了）" else "") + "\n（退出码 ${r.exitCode ?: "?"}）"
                // The step counts as successful only for exit code 0.
                setStep(convId, msgId, id) { it.copy(ok = r.exitCode == 0, output = out) }
                out
            }
            "read_output" -> step(convId, msgId, "output", a.s("id")) { host.backgroundOutput(a.s("id")) ?: "没有这个后台命令" }
            "stop_process" -> step(convId, msgId, "stop", a.s("id")) { host.stopBackground(convId, a.s("id")); "停了" }
            "todo" -> {
                val list = Todos.normalize(a.s("items"))
                val old = host.messagesOf(convId).firstOrNull { it.id == msgId }?.tools?.firstOrNull { it.kind == "todo" }
                if (old != null) setStep(convId, msgId, old.id) { it.copy(input = list) }
                else addStep(convId, msgId, ToolStep("todo", list, id = host.newId()))
                Todos.reply(list)
            }
            "web_search" -> {
                val (st, sources) = host.webSearch(a.s("query"))
                // The host's step gets a fresh id and the search sources attached before it is
                // recorded.
                addStep(convId, msgId, st.copy(id = host.newId(), sources = sources))
                if (!st.ok) st.note.ifBlank { "搜不了" }
                else sources.joinToString("\n\n") { s -> s.title + "\n" + s.url + "\n" + s.snippet }.ifBlank { "没搜到" }
            }
            "fetch_url" -> step(convId, msgId, "fetch", a.s("url")) { host.fetchUrl(a.s("url"), a.s("find").ifBlank { null }).take(30_000) }
            "preview" -> {
                val id = addStep(convId, msgId, ToolStep("preview", a.s("url"), id = host.newId()))
                // The width defaults to 1280 pixels.
                val png = previewPng(a.s("url"), a.i("width") ?: 1280)
                // The PNG is written to a temp file, handed to keepImage and the temp file
                // deleted. With no PNG the image is the empty string.
                val img = png?.let { bytes -> File.createTempFile("jxy-preview", ".png").let { f -> f.writeBytes(bytes); host.keepImage(f).also { f.delete() } } }.orEmpty()
                setStep(convId, msgId, id) { it.copy(ok = img.isNotEmpty(), image = img) }
                if (img.isEmpty()) "截不了图（这台电脑上没找到 Edge / Chrome，或者网页打不开）" else "截好了，用户在界面上能看到这张图。"
            }
            "git_commit" -> step(convId, msgId, "run", "git commit") { host.commitLocal(File(spec.folder), a.s("message")).let { (ok, text) -> (if (ok) "" else "没提交成：") + text } }
            else -> step(convId, msgId, "mcp", t.name) { host.mcpCall(t.name, a) }
        }
    }
}

/** 挂一个步骤、跑、把结果写回这个步骤。 */
private suspend fun CodeAgent.step(convId: String, msgId: String, kind: String, input: String, run: suspend () -> String): String {
    // The step is recorded before the work runs, so it is visible while running.
    val id = addStep(convId, msgId, ToolStep(kind, input, id = host.newId()))
    // Exceptions become text beginning with "出错了". Any output starting that way marks the step
    // failed.
    val out = try { run() } catch (e: Exception) { "出错了：${e.message}" }
    // Only the stored step output is cut to 20,000 characters. The full text is still returned to
    // the caller.
    setStep(convId, msgId, id) { it.copy(output = out.take(20_000), ok = !out.startsWith("出错了")) }
    return out
}

/** 写、改、删文件：先留原件，要批准就等用户，改完记成一处改动。 */
private suspend fun CodeAgent.writeTool(
    convId: String, msgId: String, name: String, a: JsonObject, f: File, shown: String, spec: CodeSpec, backup: CodeBackup,
): String {
    // old is null when the file does not exist yet. That drives both the create flag and the
    // choice of kind below.
    val old = if (f.isFile) FileTextReader(f).read() else null
    // A null new means the file is deleted.
    val new: String? = when (name) {
        "write_file" -> a.s("content")
        "delete_file" -> if (old == null) return "没有这个文件" else null
        else -> {
            if (old == null) return "没有这个文件"
            val from = a.s("old_string")
            // Counts overlapping occurrences: "aa" in "aaa" counts 2. An empty old_string, or one
            // longer than the file, counts 0 and is rejected below.
            val n = if (from.isEmpty()) 0 else old.windowed(from.length, 1).count { it == from }
            when {
                n == 0 -> return "文件里找不到这段原文"
                n > 1 && !a.b("replace_all") -> return "原文在文件里出现了 $n 次，多给点上下文，或者用 replace_all"
                else -> if (a.b("replace_all")) old.replace(from, a.s("new_string")) else old.replaceFirst(from, a.s("new_string"))
            }
        }
    }
    val id = host.newId()
    // A created file is diffed from "", and a deleted file against "".
    val d = CodeDiff.make(shown, old.orEmpty(), new.orEmpty())
    val fc = FileChange(id, f.absolutePath, d.text, d.added, d.removed, created = old == null)
    val kind = if (new == null) "delete" else if (old == null) "write" else "edit"
    addStep(convId, msgId, ToolStep(kind, shown, id = id, change = fc))
    // The change is recorded first, then gate waits for approval. The prompt includes the first
    // 3000 characters of the diff.
    val (ok, note) = gate(convId, msgId, id, "$kind $shown：\n${d.text.take(3000)}", null)
    if (!ok) return "没同意这处改动" + note.takeIf { it.isNotBlank() }?.let { "：$it" }.orEmpty()
    // The original is backed up under the change id before it is overwritten or removed.
    backup.save(id, f)
    // Parent folders are created so a write into a new subfolder succeeds.
    if (new == null) f.delete() else { f.parentFile?.mkdirs(); f.writeText(new) }
    // When the coroutine context carries a RoleChanges element, the change is also recorded there
    // along with whether it was a deletion.
    kotlin.coroutines.coroutineContext[RoleChanges]?.add(fc, new == null)
    val hook = host.state.settings.code.hookAfterEdit
    // The after-edit hook runs after every approved change, with a 120-second timeout, and its
    // output is capped at 4000 characters. Without a runner nothing is appended.
    val hookOut = if (hook.isBlank()) "" else host.runner?.run(hook, File(spec.folder), host.state.settings.code.shell, 120)
        ?.let { "\n改完跑的命令（$hook）：\n" + it.output.take(4000) }.orEmpty()
    return when (kind) { "delete" -> "删掉了 $shown"; "write" -> "写好了 $shown（+${d.added} −${d.removed}）"; else -> "改好了 $shown（+${d.added} −${d.removed}）" } + hookOut
}
