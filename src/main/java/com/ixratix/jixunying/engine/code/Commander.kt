/*
 * Serves a JSON-RPC tool endpoint through which a lead hands work to team roles, runs each piece
 * of work as a background coroutine, and lets the lead poll or block for results. open registers a
 * Session under a random token, and handle looks that token up for every request before
 * dispatching initialize, ping, tools/list or tools/call. assign_task starts a Deferred in the
 * session scope and stores it as a Task under a fresh id. wait_task and list_tasks read a snapshot
 * of that task map, and close cancels whatever is still running and forgets the token.
 */
package com.ixratix.jixunying.engine.code

import com.ixratix.jixunying.model.TeamSeat
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * 团长用的 MCP 端点：派单、等单、列单。
 *
 * 流程：团长每想派一份活，就通过这里去办——在后台起一个会话把活儿干了，立刻答一个编号，
 * 再喊 wait_task 来取活儿干完了没、干出来啥。团长可以连着派几张并行，也可以一张一张按顺序来。
 */
class Commander {

    /** 团队这一轮干活的期间：谁能接、怎么跑一张单子、派过啥。 */
    class Session(
        val token: String,
        val scope: CoroutineScope,
        /** 跑一份活儿：(角色, 任务单, 显示名) → 结果文本。 */
        val run: suspend (role: String, task: String, name: String) -> String,
        /** 现有角色（名字→显示名），给派单工具提示和定枚举。 */
        val roles: List<Pair<String, String>>,
    ) {
        /**
         * Per-session counter behind the T1, T2, … ids; nextId is synchronized so two concurrent
         * assigns never get the same number.
         */
        private var n = 0
        @Synchronized fun nextId(): String = "T" + (++n)
        /** 这一轮派过的所有单子：id → 任务。 */
        val tasks: MutableMap<String, Task> = Collections.synchronizedMap(linkedMapOf())
    }

    /** 派出去的一张单子：在干还是干完、干出来啥。 */
    class Task(
        val id: String,
        val role: String,
        val name: String,
        val startedAt: Long,
        /** 后台会话：没结束就是还在干。 */
        val job: Deferred<String>,
    )

    /** 开一场团队会话，给一个随机令牌。`roles`：现有角色（名字→显示名），团长凭这份名单点将。 */
    fun open(
        scope: CoroutineScope,
        roles: List<Pair<String, String>>,
        run: suspend (role: String, task: String, name: String) -> String,
    ): Session {
        /**
         * 24 bytes from SecureRandom, printed as two hex digits each, give a 48-character token
         * that also serves as the sessions key.
         */
        val bytes = ByteArray(24).also { random.nextBytes(it) }
        val token = bytes.joinToString("") { "%02x".format(it) }
        val s = Session(token, scope, run, roles)
        sessions[token] = s
        return s
    }

    /** 收摊：取消并返回这一轮里没做完的单子。 */
    fun close(token: String): List<Task> {
        // Removing the token first means later requests carrying it get the -32001 error, even
        // while the cancelled jobs wind down.
        val s = sessions.remove(token) ?: return emptyList()
        // Iterating a synchronizedMap needs the map's own lock, so the unfinished tasks are copied
        // out under it before cancelling outside the lock.
        val running = synchronized(s.tasks) { s.tasks.values.filter { !it.job.isCompleted } }
        for (t in running) t.job.cancel()
        return running
    }

    fun knows(token: String): Boolean = sessions.containsKey(token)

    private val sessions = ConcurrentHashMap<String, Session>()
    private val random = SecureRandom()

    /**
     * 处理一行 JSON-RPC。返回响应 JSON；通知（无 id）返回 null。
     * wait_task 会**等**单子干完。
     */
    suspend fun handle(token: String, body: String, now: () -> Long = { System.currentTimeMillis() }): String? {
        // Any body that is not a JSON object, including valid JSON arrays or scalars, is answered
        // with a parse error whose id is null.
        val msg = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return error(JsonNull, -32700, "Parse error")
        val id = msg["id"]
        val method = (msg["method"] as? JsonPrimitive)?.contentOrNull
        val isNotification = id == null || id is JsonNull

        // Notifications get no reply at all, and this check comes before the token check, so a
        // stale token is never reported for them.
        if (isNotification) return null

        val session = sessions[token]
            ?: return error(id, -32001, "这一轮已经结束，口令作废了")
        // Missing or non-object params are treated as an empty object so the lookups below just
        // fall back to defaults.
        val params = msg["params"] as? JsonObject ?: JsonObject(emptyMap())

        return when (method) {
            "initialize" -> result(id, buildJsonObject {
                // Echoes the client's requested protocol version when it sends one as a primitive,
                // and only otherwise offers the fixed default.
                put("protocolVersion", (params["protocolVersion"] as? JsonPrimitive)?.contentOrNull ?: "2025-06-18")
                putJsonObject("capabilities") { putJsonObject("tools") { put("listChanged", false) } }
                putJsonObject("serverInfo") {
                    put("name", "jxy")
                    put("title", "AI集训营")
                    put("version", "1")
                }
            })
            "ping" -> result(id, JsonObject(emptyMap()))
            "tools/list" -> result(id, buildJsonObject { put("tools", tools(session)) })
            "tools/call" -> {
                val name = (params["name"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                // The text and error flag from the chosen tool are wrapped into a single text
                // content item; an unknown tool name is a tool-level error, not a JSON-RPC error.
                val a = params["arguments"] as? JsonObject ?: JsonObject(emptyMap())
                // 可能等很久：放在端点协程里跑完再回。
                val (text, isError) = when (name) {
                    "assign_task" -> assign(session, a, now())
                    "wait_task" -> wait(session, a, now)
                    "list_tasks" -> Pair(list(session, now()), false)
                    else -> Pair("没有这个工具：$name", true)
                }
                result(id, buildJsonObject {
                    putJsonArray("content") {
                        add(buildJsonObject { put("type", "text"); put("text", text) })
                    }
                    put("isError", isError)
                })
            }
            else -> error(id, -32601, "Method not found: $method")
        }
    }

    /**
     * The role list is read from the session each time, so the enum and description always match
     * the roles this session was opened with.
     */
    private fun tools(s: Session): JsonArray = buildJsonArray {
        add(tool("assign_task",
            "把一张任务单派给团队里的一个角色，马上返回编号（T1、T2…），角色在后台干；可以连着派几张同时干。现在的团队：" +
                s.roles.joinToString("；") { (id, label) -> "$id = $label" } + "。") {
            putJsonObject("role") {
                put("type", "string"); putJsonArray("enum") { s.roles.forEach { add(it.first) } }
                put("description", "派给哪个角色")
            }
            putJsonObject("task") {
                put("type", "string"); put("description", "任务单：要做什么、改哪些文件、做完交回什么")
            }
            putJsonObject("name") {
                put("type", "string"); put("description", "给这张单子起个短名字（可以不填）")
            }
        })
        add(tool("wait_task",
            "等派出去的单子做完，拿回结果。不写 ids 就等全部；一次最多等 600 秒，没做完的会写还在做，可以接着等。") {
            putJsonObject("ids") {
                put("type", "array")
                putJsonObject("items") { put("type", "string") }
                put("description", "要等的编号，比如 [\"T1\"]")
            }
            putJsonObject("seconds") {
                put("type", "integer"); put("description", "最多等几秒（默认 600）")
            }
        })
        add(tool("list_tasks", "列出这一轮派过的单子和状态。") { })
    }

    private fun tool(name: String, desc: String, props: JsonObjectBuilder.() -> Unit): JsonObject =
        buildJsonObject {
            put("name", name); put("description", desc)
            putJsonObject("inputSchema") {
                put("type", "object")
                putJsonObject("properties") { props() }
                // Only assign_task declares required fields; the other two tools accept an empty
                // argument object.
                if (name == "assign_task") putJsonArray("required") { add("role"); add("task") }
            }
        }

    /** 派单：马上起后台会话，答编号。 */
    private fun assign(s: Session, a: JsonObject, now: Long): Pair<String, Boolean> {
        // Role and task are trimmed, so " coder " matches a role named "coder" and a
        // whitespace-only task counts as missing.
        val role = (a["role"] as? JsonPrimitive)?.contentOrNull.orEmpty().trim()
        val task = (a["task"] as? JsonPrimitive)?.contentOrNull.orEmpty().trim()
        if (task.isEmpty()) return Pair("参数错误：缺少 task", true)
        if (s.roles.none { it.first == role })
            return Pair("团队里没有「$role」。现在有：" + s.roles.joinToString("、") { it.first }, true)
        val sr = (a["name"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        // Without a usable name, the first line of the task is cut to 16 characters, e.g. "Fix
        // login bug\nsee notes" becomes "Fix login bug".
        val sn = sr.ifBlank { task.lineSequence().first().take(16) }
        val id = s.nextId()
        // async starts the work in the session scope and returns at once, so the tool call answers
        // with the id while the role keeps running.
        val job = s.scope.async { s.run(role, task, sn) }
        s.tasks[id] = Task(id, role, sn, now, job)
        return Pair("派出去了：$id（${TeamSeat.label(role)}：$sn）。用 wait_task 等它做完拿结果；需要的话可以先派别的。", false)
    }

    /** 等单子做完（≤600 秒），把结果（或还在做）回给团长。 */
    private suspend fun wait(s: Session, a: JsonObject, now: () -> Long): Pair<String, Boolean> {
        // ids may be a JSON array or a single string split on ASCII comma, full-width comma or
        // space, e.g. "T1，T3 T4" gives T1, T3 and T4; anything else means wait for all.
        val wanted = a["ids"].let { el ->
            when (el) {
                is JsonArray -> el.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim() }
                is JsonPrimitive -> el.contentOrNull.orEmpty().split(',', '，', ' ')
                    .map { it.trim() }.filter { it.isNotEmpty() }
                else -> emptyList()
            }
        }
        val all = synchronized(s.tasks) { s.tasks.values.toList() }
        if (all.isEmpty()) return Pair("还没派过单子。", true)
        // Unknown ids do not block the known ones: asking for T1 and T9 waits on T1 and reports T9
        // as missing.
        val targets = if (wanted.isEmpty()) all else all.filter { it.id in wanted }
        val unknown = wanted.filter { w -> all.none { it.id == w } }
        if (targets.isEmpty()) {
            return Pair("没有这些编号：${unknown.joinToString("、")}。派过的：${all.joinToString("、") { it.id }}", true)
        }
        // Non-integer or absent seconds default to 600, and the value is clamped to 1..600, so 0
        // becomes 1 and 900 becomes 600.
        val sec = ((a["seconds"] as? JsonPrimitive)?.intOrNull ?: 600).coerceIn(1, MAX_WAIT)
        // On timeout the block is simply abandoned; join only waits and the jobs keep running,
        // which is why unfinished ones are reported as still in progress.
        withTimeoutOrNull(sec * 1000L) { for (t in targets) t.job.join() }
        val sb = StringBuilder()
        if (unknown.isNotEmpty()) sb.append("（没有这些编号：${unknown.joinToString("、")}）").append('\n')
        for (t in targets) {
            val label = "${t.id}（${TeamSeat.label(t.role)}：${t.name}）"
            when {
                // A Deferred that failed with an exception also reports isCancelled, so failed and
                // cancelled work both take the stopped branch and getCompleted is only reached on
                // success.
                !t.job.isCompleted -> {
                    // Whole seconds since dispatch by integer division, e.g. 125,400 ms gives 125.
                    val ran = (now() - t.startedAt) / 1000
                    sb.append("$label 还在做（已经 $ran 秒），可以接着等。").append('\n')
                }
                t.job.isCancelled -> sb.append("$label 停下了，没做完。").append('\n')
                else -> {
                    // Each finished result is cut to RESULT_LIMIT characters so a long answer
                    // cannot flood the reply.
                    val r = t.job.getCompleted().take(RESULT_LIMIT)
                    sb.append("$label 做完了：\n$r").append("\n\n")
                }
            }
        }
        // Reaching here is never flagged as an error, even when every target is still running or
        // stopped.
        return Pair(sb.toString().trim(), false)
    }

    /** 列出这一轮的单子和状态。 */
    private fun list(s: Session, now: Long): String {
        // Same locked snapshot as in wait; the map is a linked map, so tasks list in dispatch
        // order.
        val all = synchronized(s.tasks) { s.tasks.values.toList() }
        if (all.isEmpty()) return "还没派过单子。"
        return all.joinToString("\n") { t ->
            val st = when {
                !t.job.isCompleted -> "还在做（已经 ${(now - t.startedAt) / 1000} 秒）"
                t.job.isCancelled -> "停下了"
                else -> "做完了"
            }
            "${t.id} ${TeamSeat.label(t.role)}：${t.name} — $st"
        }
    }

    /**
     * Success envelope; the caller's id element is returned unchanged, whatever JSON type it was.
     */
    private fun result(id: JsonElement, r: JsonElement): String = buildJsonObject {
        put("jsonrpc", "2.0"); put("id", id); put("result", r)
    }.toString()

    /**
     * Error envelope with the same id handling; parse errors pass JsonNull because no id could be
     * read.
     */
    private fun error(id: JsonElement, code: Int, message: String): String = buildJsonObject {
        put("jsonrpc", "2.0"); put("id", id)
        putJsonObject("error") { put("code", code); put("message", message) }
    }.toString()

    companion object {
        /** wait_task 一次最多等多少秒。 */
        const val MAX_WAIT = 600
        // Characters kept from each finished result in wait_task replies.
        const val RESULT_LIMIT = 8000
        /** 单个工具调用的超时（毫秒），写进客户端配置。 */
        const val TOOL_TIMEOUT_MS = 1_800_000

        /** 给客户端的 MCP 配置：只有 jxy 这一个服务器，走本机 HTTP，带令牌。 */
        fun config(port: Int, token: String): String = buildJsonObject {
            putJsonObject("mcpServers") {
                putJsonObject("jxy") {
                    put("type", "http")
                    put("url", "http://127.0.0.1:$port/mcp")
                    putJsonObject("headers") { put("Authorization", "Bearer $token") }
                    // The client-side tool timeout of 1,800,000 ms is thirty minutes, three times
                    // the 600-second ceiling on a single wait_task call.
                    put("timeout", TOOL_TIMEOUT_MS)
                }
            }
        }.toString()
    }
}
