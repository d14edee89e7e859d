/*
 * Launches an MCP server as a cmd.exe child process and exchanges line-delimited JSON-RPC with it
 * over stdin and stdout. start must run first: it spawns the process, starts daemon threads
 * draining stdout and stderr, then sends initialize, the initialized notification and tools/list,
 * and keeps the returned tools. Each request registers a deferred under a fresh id in pending,
 * writes one line, and suspends until the stdout thread completes that deferred from the response
 * carrying the same id. call flattens a tools/call result into text, and close ends stdin and
 * waits briefly for the process to exit.
 */
package com.ixratix.jixunying.engine.code

import java.io.BufferedWriter
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * 最小的 MCP 客户端。
 *
 * MCP（model context protocol）是个标准：让 AI 工具能调用外部能力。这里只实现了最小子集：
 * **stdio 传输 + 工具调用**。
 *
 * 协议要点：子进程从 stdin 收 JSON-RPC（一行一条），从 stdout 发；先 `initialize` 握手，再
 * `tools/list` 拿工具表，之后 `tools/call` 调工具。
 */
class McpClient(val name: String, private val commandLine: String, private val dir: File) {

    private var process: Process? = null
    private var writer: BufferedWriter? = null
    private val nextId = AtomicInteger(1)
    /**
     * Requests still waiting for a reply, keyed by JSON-RPC id; the stdout thread removes an entry
     * when its reply arrives.
     */
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    /**
     * Recent server log lines, shared by the stderr thread and stderrTail, so every access locks
     * on it.
     */
    private val stderr = StringBuilder()

    /** 这个服务暴露的工具（名、说明、入参 schema）。 */
    @Volatile var tools: List<Tool> = emptyList()
        private set

    class Tool(val name: String, val description: String, val inputSchema: JsonObject)

    val alive: Boolean get() = process?.isAlive == true

    /** 启动进程、握手、把工具表拉下来。 */
    suspend fun start(timeoutMs: Long = 30_000) {
        withContext(Dispatchers.IO) {
            // `/c` runs commandLine through the shell, so it can be a whole command string with
            // arguments.
            val pb = ProcessBuilder("cmd.exe", "/d", "/s", "/c", commandLine).directory(dir)
            // 名字像密钥的环境变量不传给 MCP 服务
            val env = pb.environment()
            // Environment variables whose names contain KEY, TOKEN, SECRET, PASSWORD or
            // CREDENTIAL, in any case, are removed before the child starts.
            env.keys.filter { Regex("KEY|TOKEN|SECRET|PASSWORD|CREDENTIAL", RegexOption.IGNORE_CASE).containsMatchIn(it) }
                .forEach { env.remove(it) }
            val p = pb.start()
            process = p
            writer = BufferedWriter(p.outputStream.writer(Charsets.UTF_8), 8192)

            // 读 stdout（一行一条 JSON-RPC 响应）
            Thread { readStdout(p) }.apply { isDaemon = true }.start()
            // 读 stderr（服务自己的日志，存下来出事时看）
            Thread { readStderr(p) }.apply { isDaemon = true }.start()
        }

        // The timeout covers the whole handshake plus the tool listing, not each request
        // separately.
        withTimeout(timeoutMs) {
            request("initialize", buildJsonObject {
                put("protocolVersion", "2025-06-18")
                putJsonObject("capabilities") {}
                putJsonObject("clientInfo") { put("name", "ai-jixunying"); put("version", "1") }
            })
            notify("notifications/initialized")
            val res = request("tools/list", buildJsonObject {})
            val arr = res["tools"] as? JsonArray ?: JsonArray(emptyList())
            // Entries without a string name are dropped; a missing description becomes empty and a
            // missing schema becomes a bare object schema.
            tools = arr.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                Tool(
                    name = (o["name"] as? JsonPrimitive)?.content ?: return@mapNotNull null,
                    description = (o["description"] as? JsonPrimitive)?.content ?: "",
                    inputSchema = (o["inputSchema"] as? JsonObject) ?: buildJsonObject { put("type", "object") },
                )
            }
        }
    }

    private fun readStdout(p: Process) {
        runCatching {
            p.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { line ->
                val obj = runCatching { Json.parseToJsonElement(line) as? JsonObject }.getOrNull() ?: return@forEachLine
                val id = (obj["id"] as? JsonPrimitive)?.content?.toIntOrNull() ?: return@forEachLine
                // A reply whose id has no waiting request is dropped.
                pending.remove(id)?.complete(obj)
            }
        }
        // 进程退出：把所有等着的请求都标为失败
        pending.values.forEach { it.completeExceptionally(IllegalStateException("MCP 服务器「$name」退出了：${stderrTail()}")) }
    }

    private fun readStderr(p: Process) {
        runCatching {
            p.errorStream.bufferedReader(Charsets.UTF_8).forEachLine { line ->
                synchronized(stderr) { stderr.appendLine(line); if (stderr.length > 8000) stderr.delete(0, stderr.length - 8000) }
            }
        }
    }

    /** 调一个工具，返回拼好的文本结果。 */
    suspend fun call(tool: String, arguments: JsonObject, timeoutMs: Long = 120_000): String {
        // On timeout the id stays in pending, and a late reply just completes the abandoned
        // deferred.
        val res = withTimeout(timeoutMs) {
            request("tools/call", buildJsonObject { put("name", tool); put("arguments", arguments) })
        }
        val content = res["content"] as? JsonArray ?: JsonArray(emptyList())
        // Example: content of a text item "a" plus an image item gives "a\n[image]"; items that
        // are not objects or have no type become empty lines.
        val text = content.joinToString("\n") { el ->
            val o = el as? JsonObject ?: return@joinToString ""
            val type = (o["type"] as? JsonPrimitive)?.content
            when (type) {
                "text" -> (o["text"] as? JsonPrimitive)?.content.orEmpty()
                null   -> ""
                else   -> "[$type]"
            }
        }
        // Only a JSON true, whose content is "true", marks the result as an error and adds the
        // prefix.
        val isError = (res["isError"] as? JsonPrimitive)?.content == "true"
        return if (isError) "（工具报错）$text" else text
    }

    // ── JSON-RPC ────────────────────────────────────────────

    private suspend fun request(method: String, params: JsonElement): JsonObject {
        val id = nextId.getAndIncrement()
        val deferred = CompletableDeferred<JsonObject>()
        // The deferred is registered before sending so a fast reply always finds it.
        pending[id] = deferred
        send(buildJsonObject {
            put("jsonrpc", "2.0"); put("id", id); put("method", method); put("params", params)
        })
        val resp = deferred.await()
        (resp["error"] as? JsonObject)?.let { err ->
            val msg = (err["message"] as? JsonPrimitive)?.content ?: err.toString()
            throw IllegalStateException("MCP「$name」$method 出错：$msg")
        }
        // A reply with neither error nor an object result yields an empty object.
        return resp["result"] as? JsonObject ?: JsonObject(emptyMap())
    }

    private suspend fun notify(method: String) {
        send(buildJsonObject { put("jsonrpc", "2.0"); put("method", method) })
    }

    private suspend fun send(o: JsonObject) = withContext(Dispatchers.IO) {
        val w = writer ?: throw IllegalStateException("MCP「$name」没开起来")
        // Locking on the writer keeps concurrent sends from interleaving within a line.
        synchronized(w) { w.write(o.toString()); w.write("\n"); w.flush() }
    }

    /**
     * Keeps at most the last 600 characters of the buffer, which itself holds about 8000.
     */
    fun stderrTail(): String = synchronized(stderr) { stderr.toString().takeLast(600) }

    fun close() {
        runCatching { writer?.close() }
        // Closing stdin comes first so the server can exit by itself; after 2 seconds it is
        // killed.
        process?.let { p -> runCatching { if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly() } }
    }
}
