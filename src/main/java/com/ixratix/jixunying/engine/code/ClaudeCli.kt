/*
 * Translates between the application and a claude command-line process that exchanges
 * newline-delimited JSON frames over stdio, without starting any process itself. Each incoming
 * line goes through parse, which turns one frame into zero or more Event values. Outgoing frames
 * (handshake, user turns, interrupts, permission replies) are built as single-line JSON strings.
 * findExe, launcher, args and env supply what a caller needs to spawn the process, with argv being
 * launcher(exe) followed by args(...). The object holds no mutable state, only an immutable
 * parser, a regex and helpers.
 */
package com.ixratix.jixunying.engine.code

import com.ixratix.jixunying.model.Usage
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * claude CLI 的协议与参数层 —— 纯函数，不启动进程。
 */
object ClaudeCli {

    /**
     * Frames are read only as generic JSON trees through parseToJsonElement, never decoded into
     * classes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // ---- harness -> 应用：解析后的事件 ----

    sealed interface Event
    data class Init(val sessionId: String, val model: String) : Event
    /** 助手流式文字。`sub`=来自子 agent（parent_tool_use_id 非空）。 */
    data class Text(val text: String, val sub: Boolean) : Event
    /**
     * Only non-empty thinking blocks produce this event, and unlike Text and ToolUse it carries no
     * sub flag.
     */
    data class Thinking(val text: String) : Event
    /** 助手发起的工具调用；`sub` 含义同上。 */
    data class ToolUse(val id: String, val name: String, val input: JsonObject, val sub: Boolean) : Event
    /** 工具结果，由工具调用 id 关联。 */
    data class ToolResult(val id: String, val text: String, val isError: Boolean) : Event
    /** 一轮结束；`text` 为结果文本，为空时取 errors 的文本。 */
    data class Done(val text: String, val isError: Boolean, val sessionId: String, val usage: Usage) : Event
    /** 速率限额状态与重置时间。 */
    data class Limit(val status: String, val resetsAt: Long) : Event
    /**
     * 工具权限请求（control_request / can_use_tool），经 stdio 以 allow/deny 回复。
     */
    data class Permission(
        val requestId: String, val toolName: String, val input: JsonObject, val toolUseId: String,
    ) : Event

    /** 把一行 claude 输出解析为事件；可能返回多个（user/assistant 这类一帧含多块）。 */
    fun parse(line: String): List<Event> {
        // A line that is not valid JSON, or whose root is not an object, makes jsonObject throw;
        // runCatching turns that into an empty list.
        val o = runCatching { json.parseToJsonElement(line.trim()).jsonObject }.getOrNull() ?: return emptyList()
        // A missing or non-string type reads as "" and falls through to the else branch.
        return when (o.str("type")) {
            "system" -> if (o.str("subtype") == "init") listOf(Init(o.str("session_id"), o.str("model"))) else emptyList()

            "assistant" -> {
                // sub is true only when parent_tool_use_id is a primitive with non-null content,
                // so an absent key or JSON null both give false.
                val sub = o["parent_tool_use_id"].let { (it as? JsonPrimitive)?.contentOrNull } != null
                // Without an array at message.content, the early return makes parse itself return
                // an empty list.
                val content = (o["message"] as? JsonObject)?.get("content")?.let { it as? JsonArray } ?: return emptyList()
                val out = mutableListOf<Event>()
                // Blocks keep their order, so a frame holding thinking, text and tool_use blocks
                // yields three events in that order; non-object entries and other block types are
                // skipped.
                for (b in content) {
                    val bo = b as? JsonObject ?: continue
                    when (bo.str("type")) {
                        "thinking" -> bo.str("thinking").takeIf { it.isNotEmpty() }?.let { out += Thinking(it) }
                        "text" -> bo.str("text").takeIf { it.isNotEmpty() }?.let { out += Text(it, sub) }
                        "tool_use" -> out += ToolUse(
                            bo.str(""), bo.str("name"),
                            bo["input"] as? JsonObject ?: JsonObject(emptyMap()), sub,
                        )
                    }
                }
                out
            }

            "user" -> {
                val content = (o["message"] as? JsonObject)?.get("content")?.let { it as? JsonArray } ?: return emptyList()
                val out = mutableListOf<Event>()
                for (b in content) {
                    val bo = b as? JsonObject ?: continue
                    // Only tool_result blocks become events; any other user content is ignored.
                    if (bo.str("type") == "tool_result") {
                        // is_error counts only when its primitive content is exactly "true".
                        out += ToolResult(
                            bo.str("tool_use_id"), textOf(bo["content"]),
                            (bo["is_error"] as? JsonPrimitive)?.contentOrNull == "true",
                        )
                    }
                }
                out
            }

            "result" -> {
                // When usage is absent every counter below reads as 0.
                val u = o["usage"] as? JsonObject
                // Missing or non-integer counters become 0 instead of failing the frame.
                fun n(k: String) = (u?.get(k) as? JsonPrimitive)?.intOrNull ?: 0
                // cache_* 计入总输入量。
                val cacheRead = n("cache_read_input_tokens")
                // Example: input 10, cache_creation 5, cache_read 100 gives prompt 115 and cached
                // 100. A blank result falls back to the errors joined by newlines, and either
                // is_error "true" or a subtype starting with "error" marks the turn as failed.
                listOf(
                    Done(
                        text = o.str("result").ifBlank {
                            (o["errors"] as? JsonArray)?.joinToString("\n") { textOf(it) } ?: ""
                        },
                        isError = (o["is_error"] as? JsonPrimitive)?.contentOrNull == "true"
                            || o.str("subtype").startsWith("error"),
                        sessionId = o.str("session_id"),
                        usage = Usage(
                            prompt = n("input_tokens") + n("cache_creation_input_tokens") + cacheRead,
                            completion = n("output_tokens"),
                            cached = cacheRead,
                            millis = (o["duration_ms"] as? JsonPrimitive)?.longOrNull ?: 0L,
                        ),
                    ),
                )
            }

            "rate_limit_event" -> {
                // A frame without an object rate_limit_info yields nothing, and a missing or
                // non-integer resetsAt becomes 0.
                val ri = o["rate_limit_info"] as? JsonObject
                if (ri == null) emptyList()
                else listOf(Limit(ri.str("status"), (ri["resetsAt"] as? JsonPrimitive)?.longOrNull ?: 0L))
            }

            "control_request" -> {
                val req = o["request"] as? JsonObject ?: return emptyList()
                // Control requests of any other subtype, and frames without a request object,
                // produce no events.
                if (req.str("subtype") != "can_use_tool") return emptyList()
                listOf(
                    Permission(
                        o.str("request_id"), req.str("tool_name"),
                        req["input"] as? JsonObject ?: JsonObject(emptyMap()),
                        req.str("tool_use_id"),
                    ),
                )
            }

            else -> emptyList()
        }
    }

    /**
     * Object blocks contribute their text only when their type is text, while any other object
     * block contributes an empty item that still takes a separator.
     */
    private fun itemText(x: JsonElement): String = when (x) {
        is JsonObject -> if (x.str("type") == "text") x.str("text") else ""
        else -> textOf(x)
    }

    private fun textOf(e: JsonElement?): String = when (e) {
        null -> ""
        is JsonPrimitive -> e.contentOrNull ?: ""
        is JsonArray -> e.joinToString("\n") { itemText(it) }.trim()
        is JsonObject -> e.str("text")
    }

    /**
     * A missing key, a non-primitive value and JSON null all give "", so callers never handle
     * null.
     */
    private fun JsonObject.str(k: String): String = (this[k] as? JsonPrimitive)?.contentOrNull ?: ""

    // ---- 应用 -> harness：帧 ----

    /** 启动时的 initialize 握手。 */
    fun initRequest(): String = buildJsonObject {
        put("type", "control_request")
        // The handshake always uses this fixed request_id.
        put("request_id", "init")
        putJsonObject("request") { put("subtype", "initialize") }
    }.toString()

    /**
     * 构造一轮用户消息。`images` 里形如 data:<mime>;base64,<数据> 的项作为图像内容块发送，
     * 其余项忽略；最后附上文本块。
     */
    fun userMessage(text: String, images: List<String> = emptyList()): String = buildJsonObject {
        // Image blocks come first, and the text block is always appended last, even when there are
        // no images.
        put("type", "user")
        putJsonObject("message") {
            put("role", "user")
            putJsonArray("content") {
                for (url in images) {
                    // Entries that don't match dataUrl are skipped silently. Group 1 becomes
                    // media_type and group 2 is copied unchanged as data, e.g.
                    // "data:image/png;base64,AAAA" gives image/png and AAAA.
                    val m = dataUrl.find(url) ?: continue
                    addJsonObject {
                        put("type", "image")
                        putJsonObject("source") {
                            put("type", "base64")
                            put("media_type", m.groupValues[1])
                            put("data", m.groupValues[2])
                        }
                    }
                }
                addJsonObject { put("type", "text"); put("text", text.ifBlank { "" }) }
            }
        }
    }.toString()

    /**
     * Uses the same envelope as initRequest, but with subtype interrupt and a request_id chosen by
     * the caller.
     */
    fun interruptRequest(requestId: String): String = buildJsonObject {
        put("type", "control_request")
        put("request_id", requestId)
        putJsonObject("request") { put("subtype", "interrupt") }
    }.toString()

    /**
     * The input is echoed back as updatedInput, so passing a Permission's input unchanged approves
     * the tool call exactly as requested.
     */
    fun allow(requestId: String, input: JsonObject): String = response(
        requestId, buildJsonObject { put("behavior", "allow"); put("updatedInput", input) },
    )

    fun deny(requestId: String, message: String): String = response(
        requestId, buildJsonObject { put("behavior", "deny"); put("message", message) },
    )

    /**
     * Both allow and deny share this envelope, whose inner subtype is always success; the decision
     * lives in the nested body, and requestId should be the one carried by the Permission event.
     */
    private fun response(requestId: String, body: JsonObject): String = buildJsonObject {
        put("type", "control_response")
        putJsonObject("response") {
            put("subtype", "success")
            put("request_id", requestId)
            put("response", body)
        }
    }.toString()

    // ---- 可执行文件与启动命令 ----

    /** 定位 claude 可执行文件（不跑 shell）。 */
    fun findExe(configured: String, env: Map<String, String> = System.getenv()): File? {
        val c = configured.trim()
        // A configured path wins outright: if it is set but is not a file, the result is null and
        // PATH is never searched.
        if (c.isNotEmpty()) return File(c).takeIf { it.isFile }
        // Within each directory claude.exe is tried before claude.cmd, and claude.cmd before the
        // bare name.
        val names = listOf("claude.exe", "claude.cmd", "claude")
        // The PATH key is matched case-insensitively, and blank segments are dropped.
        val dirs = env.entries.firstOrNull { it.key.equals("PATH", true) }?.value.orEmpty()
            .split(File.pathSeparatorChar).filter { it.isNotBlank() }
        // Directories are searched in PATH order, and the first hit returns from findExe.
        for (d in dirs) for (n in names) File(d, n).takeIf { it.isFile }?.let { return it }
        // After PATH, ~/.local/bin/claude.exe is tried, then npm/claude.cmd under APPDATA when
        // that is set; null if neither is a file.
        val home = System.getProperty("user.home")
        return listOf(
            File(home, ".local/bin/claude.exe"),
            env["APPDATA"]?.let { File(it, "npm/claude.cmd") },
        ).filterNotNull().firstOrNull { it.isFile }
    }

    /**
     * 返回 argv 的前缀；之后追加 args()。.cmd 与无扩展名的文件前面另加两项启动前缀。
     */
    fun launcher(exe: File): List<String> = when (exe.extension.lowercase()) {
        "cmd", "" -> listOf("", "", exe.absolutePath)
        else -> listOf(exe.absolutePath)
    }

    /** 构造启动参数。 */
    fun args(
        model: String,
        plan: Boolean,
        resume: String,
        addDirs: List<String>,
        instructionsFile: File?,
        mcpConfig: File? = null,
        effort: String = "",
        auto: Boolean = false,
    ): List<String> = buildList {
        // --input-format/--output-format stream-json：以 JSONL 帧收发。
        // --permission-prompt-tool stdio：权限决定经 stdio 交给我们。
        // --disallowedTools AskUserQuestion：禁用内置的 AskUserQuestion。
        addAll(listOf(
            "", "--input-format", "stream-json", "--output-format", "stream-json", "--verbose",
            "--permission-prompt-tool", "stdio",
        ))
        addAll(listOf("--disallowedTools", "AskUserQuestion"))
        // 权限模式：plan 优先，其次 auto，否则 manual。
        val mode = if (plan) "plan" else if (auto) "auto" else "manual"
        addAll(listOf("--permission-mode", mode))
        // A blank model omits the flag, and a non-blank one is trimmed.
        if (model.isNotBlank()) addAll(listOf("--model", model.trim()))
        // 思考力度；为空则不传。
        if (effort.isNotBlank()) addAll(listOf("--effort", effort.trim()))
        // A blank resume omits the flag, and the value is trimmed like model.
        if (resume.isNotBlank()) addAll(listOf("--resume", resume.trim()))
        // 额外可访问的目录。
        for (d in addDirs) addAll(listOf("--add-dir", d))
        // 把说明文件追加到系统提示词之后。
        if (instructionsFile != null) {
            // An absolute path keeps the flag independent of the child's working directory.
            addAll(listOf("--append-system-prompt-file", instructionsFile.absolutePath))
        }
        if (mcpConfig != null) {
            addAll(listOf("--mcp-config", mcpConfig.absolutePath))
        }
    }

    /**
     * Anchored at both ends, with DOT_MATCHES_ALL so the payload may span line breaks; the media
     * type stops at the first semicolon.
     */
    private val dataUrl = Regex("^data:([^;]+);base64,(.*)$", RegexOption.DOT_MATCHES_ALL)

    /**
     * 为子进程构造环境：与父环境一致，但丢掉继承来的 CLAUDE* 变量（`keep` 中的几项除外）。
     * [proxy] 非空且环境里尚无 HTTPS_PROXY 时，设 HTTPS_PROXY/HTTP_PROXY，并在缺 NO_PROXY 时补上。
     */
    fun env(base: Map<String, String>, proxy: String): Map<String, String> {
        val keep = setOf("CLAUDE_CODE_GIT_BASH_PATH", "CLAUDE_CONFIG_DIR", "CLAUDE_CODE_OAUTH_TOKEN")
        // LinkedHashMap keeps base's order, and the extra capacity leaves room for the proxy
        // variables added below.
        val out = LinkedHashMap<String, String>(base.size + 4)
        for ((k, v) in base) {
            val u = k.uppercase()
            // The comparison uses the upper-cased key, so "claude_foo" is dropped while
            // "claude_config_dir" survives as a keep entry.
            if (u.startsWith("CLAUDE") && u !in keep) continue
            out[k] = v
        }
        val p = proxy.trim()
        if (p.isNotEmpty()) {
            fun has(name: String) = out.keys.any { it.equals(name, true) }
            // An existing HTTPS_PROXY in any letter case wins, and then none of the proxy
            // variables are added, not even NO_PROXY.
            if (has("HTTPS_PROXY")) return out
            val url = if (!p.startsWith("http")) "http://$p" else p
            out["HTTPS_PROXY"] = url
            out["HTTP_PROXY"] = url
            // 环回地址不走代理。
            if (!has("NO_PROXY")) out["NO_PROXY"] = "localhost,127.0.0.1"
        }
        return out
    }

    /** 把 todos 输入渲染成逐行的 "[状态] 内容" 文本。 */
    fun todos(input: JsonObject): String {
        val arr = input["todos"] as? JsonArray ?: return ""
        return arr.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            val mark = when (o.str("status")) {
                "completed" -> ""; "in_progress" -> ">"; else -> " "
            }
            // Items with blank content are dropped. Example: in_progress "write tests" renders as
            // "[>] write tests", and statuses other than completed and in_progress get a space
            // mark.
            o.str("content").takeIf { it.isNotBlank() }?.let { "[$mark] $it" }
        }.joinToString("\n")
    }
}
