/*
 * Turns each stdout line of a codex or gemini agent CLI into a list of uniform Event values, and
 * also finds the CLI executable and builds its launch arguments. parse decodes the line as a JSON
 * object and passes it to codex or gemini depending on the agent name. Both switch on the "type"
 * field and read fields through the str and count helpers, which fall back to "" and 0. Tool
 * events that start and finish a call share an id, so a caller can pair them, and Done closes the
 * turn with usage totals. findExe and args do not depend on parsing, and the object keeps no
 * mutable state.
 */
package com.ixratix.jixunying.engine.code

import com.ixratix.jixunying.model.Usage
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlin.text.RegexOption

/**
 * 本机 Code Agent 逻辑：把 codex / gemini CLI 的 stdout 行（json 事件）
 * 解析成统一的 [Event]，并拼出启动参数。
 */
object AgentCli {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Every parse result is one of the six cases below, so a when over Event can be exhaustive.
     */
    sealed interface Event
    /** 会话已建立，续轮用的 id（codex thread_id / gemini session_id） */
    data class Session(val id: String) : Event
    /** 助手文字。delta=true 为增量块（gemini）；false 为完整一段（codex） */
    data class Text(val text: String, val delta: Boolean) : Event
    /** 模型推理过程（codex reasoning） */
    data class Thinking(val text: String) : Event
    /** @param id 事件间关联键
     * @param done 工具调用收口事件 */
    data class Tool(val id: String, val kind: String, val summary: String, val done: Boolean, val ok: Boolean = true, val output: String = "") : Event
    /** 回合结束。usage 缺失字段按 0 计 */
    data class Done(val error: String?, val usage: Usage) : Event
    /** 非致命异常/诊断 */
    data class Note(val text: String) : Event

    /** 解析一行 agent 输出；非 json 行/无关事件返回空表 */
    fun parse(agent: String, line: String): List<Event> {
        // A line that is not a JSON object, such as plain text, an array or a blank line, fails
        // here and yields an empty list instead of throwing. Trimming first tolerates trailing
        // whitespace or a carriage return.
        val o = runCatching { json.parseToJsonElement(line.trim()).jsonObject }.getOrNull()
            ?: return emptyList()
        // Any agent name other than "codex" is parsed as gemini.
        return if (agent == "codex") codex(o) else gemini(o)
    }

    // ---- codex（回合事件在 item.started / item.completed 内）----
    private fun codex(o: JsonObject): List<Event> {
        // completed is only computed for item.started and item.completed. Every other type returns
        // from inside this when, so the code after it handles item events only.
        val completed = when (o.str("type")) {
            "item.completed" -> true
            "item.started" -> false
            "thread.started" -> return listOf(Session(o.str("thread_id")))
            "turn.completed" -> {
                // A missing usage object leaves u null, and count on null gives 0. Example: input
                // 1200, output 300, reasoning 50 and cached 800 give prompt 1200, completion 350
                // and cached 800.
                val u = o["usage"] as? JsonObject
                return listOf(
                    Done(null, Usage(
                        prompt = u.count("input_tokens"),
                        // reasoning 计入输出
                        completion = u.count("output_tokens") + u.count("reasoning_output_tokens"),
                        cached = u.count("cached_input_tokens"),
                    )),
                )
            }
            "turn.failed" -> {
                // A failed turn reports an empty Usage. A missing message becomes "", which
                // errorText returns unchanged.
                val err = (o["error"] as? JsonObject)?.str("message") ?: ""
                return listOf(Done(errorText(err), Usage()))
            }
            "error" -> return listOf(Note(errorText(o.str("message"))))
            else -> return emptyList()
        }
        // Item events without an item object produce nothing.
        val item = o["item"] as? JsonObject ?: return emptyList()
        // Messages and reasoning are emitted only on completion and only when non-blank. Tool-like
        // items are emitted on both start and completion.
        return when (item.str("type")) {
            "agent_message" -> if (!completed) emptyList() else listOfNotNull(
                item.str("text").takeIf { it.isNotBlank() }?.let { Text(it, delta = false) },
            )
            "reasoning" -> if (!completed) emptyList() else listOfNotNull(
                item.str("text").takeIf { it.isNotBlank() }?.let { Thinking(it) },
            )
            "command_execution" -> {
                val exit = (item["exit_code"] as? JsonPrimitive)?.intOrNull
                // A started command is always ok. A completed one is ok only when exit is exactly
                // 0 and status is not "failed", so a missing or non-integer exit code counts as a
                // failure.
                listOf(Tool(
                    id = item.str(""),
                    kind = "run",
                    summary = shortCommand(item.str("command")),
                    done = completed,
                    ok = !completed || (exit == 0 && item.str("status") != "failed"),
                    output = if (!completed) "" else item.str("aggregated_output").trim()
                        + (if (exit != null && exit != 0) "$exit" else ""),
                ))
            }
            "file_change" -> listOf(Tool(
                id = item.str(""),
                kind = "edit",
                summary = (item["changes"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonObject)?.str("path")?.takeIf { p -> p.isNotBlank() } }
                    ?.joinToString("") ?: "",
                done = completed,
                ok = item.str("status") != "failed",
            ))
            "mcp_tool_call" -> listOf(Tool(
                id = item.str(""),
                kind = "run",
                summary = (item.str("server") + " " + item.str("tool")).trim(),
                done = completed,
                ok = item.str("status") != "failed",
            ))
            "web_search" -> listOf(Tool(item.str(""), "search", item.str("query").ifBlank { "" }, completed))
            "error" -> if (completed) listOf(Note(item.str("message"))) else emptyList()
            else -> emptyList() // todo_list 等不入画
        }
    }

    /** powershell 命令抽出内层正文 */
    fun shortCommand(c: String): String {
        // The optional quote and the lazy prefix allow a quoted full path before powershell, and
        // DOT_MATCHES_ALL lets a multi-line body match. Example: powershell.exe -Command 'echo
        // ''hi''' yields echo 'hi', because a doubled single quote is PowerShell's escape inside
        // single quotes.
        val ps1 = Regex("""^"?[^"]*?powershell(?:\.exe)?"?\s+-Command\s+'(.*)'$""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(c.trim())
        if (ps1 != null) return ps1.groupValues[1].replace("''", "'")
        // The double-quoted form is tried only when the single-quoted one fails, and
        // backslash-escaped quotes are unescaped. Any other command is returned unchanged.
        val ps2 = Regex("""^"?[^"]*?powershell(?:\.exe)?"?\s+-Command\s+"(.*)"$""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(c.trim())
        if (ps2 != null) return ps2.groupValues[1].replace("\\\"", "\"")
        return c
    }

    /** 错误文本为 json 时，提取内层可读的 message */
    private fun errorText(raw: String): String {
        // Non-JSON text is returned as is. Otherwise error.message is preferred, then a top-level
        // message, then raw. For example, {"error":{"message":"quota"}} gives quota.
        val o = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return raw
        return (o["error"] as? JsonObject)?.str("message")?.takeIf { it.isNotBlank() }
            ?: o.str("message").takeIf { it.isNotBlank() } ?: raw
    }

    // ---- gemini（stream-json 事件）----
    private val GEMINI_HIDDEN = setOf("update_topic") // 不展示的内部工具

    private fun gemini(o: JsonObject): List<Event> = when (o.str("type")) {
        "init" -> listOf(Session(o.str("session_id")))
        "message" -> when {
            // Only non-empty assistant content is emitted. delta is true only when the primitive's
            // content is "true", which covers both the boolean true and the string "true"; an
            // absent delta gives false.
            o.str("role") != "assistant" || o.str("content").isEmpty() -> emptyList()
            else -> listOf(Text(o.str("content"), delta = (o["delta"] as? JsonPrimitive)?.contentOrNull == "true"))
        }
        "tool_use" -> {
            // Missing parameters become an empty object, so every key lookup below yields "".
            val params = o["parameters"] as? JsonObject ?: JsonObject(emptyMap())
            val toolName = o.str("tool_name")
            if (toolName in GEMINI_HIDDEN) emptyList()
            else listOf(Tool(
                id = o.str("tool_id"),
                kind = geminiKind(toolName),
                summary = listOf("file_path", "command", "pattern", "dir_path", "query", "url")
                    .map { k -> params.str(k) }.firstOrNull { it.isNotBlank() }
                    ?: (toolName + " " + params.toString().take(200)),
                done = false,
            ))
        }
        "tool_result" -> listOf(Tool(
            id = o.str("tool_id"), kind = "", summary = "", done = true,
            ok = o.str("status") == "success",
            output = o.str("output").ifBlank { (o["error"] as? JsonObject)?.str("message") ?: "" },
        ))
        "error" -> listOf(Note(o.str("message")))
        "result" -> {
            // Absent stats give zero counts and zero millis.
            val stats = o["stats"] as? JsonObject
            val u = Usage(
                prompt = stats.count("input_tokens"),
                completion = stats.count("output_tokens"),
                cached = stats.count("cached"),
                millis = ((stats?.get("duration_ms")) as? JsonPrimitive)?.longOrNull ?: 0,
            )
            // Any status other than "success", including a missing one, marks an error.
            // error.message is preferred, otherwise the raw status string is used.
            listOf(Done(
                error = if (o.str("status") == "success") null else {
                    (o["error"] as? JsonObject)?.str("message")?.takeIf { it.isNotBlank() }
                        ?: o.str("status")
                },
                usage = u,
            ))
        }
        else -> emptyList()
    }

    /**
     * Tool names not listed fall back to "run".
     */
    private fun geminiKind(tool: String): String = when (tool) {
        "read_file", "read_many_files" -> "read"
        "write_file" -> "write"
        "replace", "edit" -> "edit"
        "grep", "search_file_content" -> "grep"
        "glob" -> "find"
        "list_directory" -> "list"
        "google_web_search", "web_search" -> "search"
        "web_fetch" -> "fetch"
        else -> "run"
    }

    /**
     * A missing key, a nested object or array, or a JSON null all read as "". count also gives 0
     * for values that are not integers or do not fit in an Int.
     */
    private fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""
    private fun JsonObject?.count(key: String): Int = ((this?.get(key)) as? JsonPrimitive)?.intOrNull ?: 0

    // ---- 以下为定位可执行文件与拼启动参数 ----

    /**
     * 定位 agent CLI 可执行：优先用户显式路径；否则在 PATH（含 .cmd 变体）找，
     * 再退到 APPDATA 下的 .cmd 包装。
     */
    fun findExe(agent: String, configured: String, env: Map<String, String> = System.getenv()): File? {
        // An explicit path that is not an existing file returns null without searching PATH.
        if (configured.trim().isNotEmpty()) return File(configured.trim()).takeIf { it.isFile }
        val stem = if (agent == "codex") "codex" else "gemini"
        val exts = listOf(stem, "$stem.cmd", stem)
        // The key is matched case-insensitively because Windows may spell it Path. Directories are
        // tried in PATH order, and the first existing file wins.
        val path = env.entries.firstOrNull { it.key.equals("PATH", true) }?.value.orEmpty()
        path.split(File.pathSeparatorChar).filter { it.isNotBlank() }.forEach { dir ->
            exts.forEach { e -> File(dir, e).takeIf { it.isFile }?.let { return it } }
        }
        val appData = env.entries.firstOrNull { it.key.equals("APPDATA", true) }?.value
        if (appData != null) {
            // APPDATA is consulted only after every PATH directory fails.
            File(appData, "$stem.cmd").takeIf { it.isFile }?.let { return it }
        }
        return null
    }

    /** 只读判定给沙箱档：gemini 用内建 plan 只读，codex 用 read-only 沙箱 */
    fun args(agent: String, model: String, readOnly: Boolean, full: Boolean, addDirs: List<String>): List<String> =
        if (agent == "codex") buildList {
            // readOnly takes precedence over full. For example, readOnly=true with full=true still
            // gives read-only.
            addAll(listOf("exec", "--json", "--skip-git-repo-check",
                "", if (readOnly) "read-only" else if (full) "danger-full-access" else "workspace-write"))
            if (model.isNotBlank()) addAll(listOf("", model.trim()))
            // Extra writable directories are passed only when the sandbox is not read-only.
            if (!readOnly) addDirs.forEach { addAll(listOf("--add-dir", it)) }
            // "-" stays last so the prompt is read from stdin after all options.
            add("-") // 从 stdin 读提示词
        } else buildList {
            // The approval mode follows the same precedence: plan, then yolo, then auto_edit.
            addAll(listOf("", ".", "--output-format", "stream-json", "--skip-trust",
                "--approval-mode", if (readOnly) "plan" else if (full) "yolo" else "auto_edit"))
            if (model.isNotBlank()) addAll(listOf("", model.trim()))
            // Unlike codex, include directories are added even in read-only mode.
            addDirs.forEach { addAll(listOf("--include-directories", it)) }
        }
}
