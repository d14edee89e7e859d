/*
 * Lists what the code-writing flow needs from its host: shared state and a runner, a cancellable
 * job per conversation, streamed message edits, message storage, and device abilities such as
 * search, web reading, MCP tools, background commands, git and memory recall. Members without a
 * body must be supplied by every host. The rest default to empty, null, no-op or an explanatory
 * string, so a host lacking an ability inherits that default; fetchUrl is the exception and
 * throws.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.CodeBackup
import com.ixratix.jixunying.engine.code.CodeRunner
import com.ixratix.jixunying.model.AppState
import com.ixratix.jixunying.model.CodeSpec
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.SearchSource
import com.ixratix.jixunying.model.ToolStep

import java.io.File

import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject

/**
 * 写代码流程的宿主接口：状态与流式更新、消息存取、联网与外部工具等。
 * 设备做不到的能力都带默认实现（返回空值或说明文字）。
 */
interface CodeHost {
    val state: AppState
    val runner: CodeRunner?
    val llmClient: LlmClient

    /** 给这次写代码起一根可停的后台任务。 */
    fun launch(convId: String, block: suspend () -> Unit): Job
    fun cancel(convId: String)

    fun now(): Long
    /** 生成新 id。 */
    fun newId(): String
    /** 一条助手消息的正文/思考随流追加。 */
    fun appendDelta(convId: String, id: String, content: String, reasoning: String)
    fun updateCode(convId: String, transform: (CodeSpec) -> CodeSpec)
    /** 把一条消息拿出来改完写回；返回改后那条。 */
    fun updateMessage(convId: String, id: String, persist: Boolean = true, transform: (Message) -> Message): Message
    fun addMessage(m: Message)
    fun removeMessages(convId: String, ids: List<String>) {}
    fun messagesOf(convId: String): List<Message>
    /** 消息附件拆成文字部分和图片列表。 */
    fun attachmentParts(m: Message, latest: Boolean, vision: Boolean): Pair<String, List<String>> = "" to emptyList()

    fun compactLater(convId: String) {}
    /**
     * The default does not throw; it returns a search step carrying the query, no results, false
     * and a note that searching is unavailable, plus an empty source list.
     */
    suspend fun webSearch(query: String): Pair<ToolStep, List<SearchSource>> =
        ToolStep("search", query, emptyList(), false, "这台设备不能联网搜索") to emptyList()
    /**
     * This is the ability default that throws, so a caller gets an IllegalStateException instead
     * of an empty or explanatory result.
     */
    suspend fun fetchUrl(url: String, find: String? = null): String =
        throw IllegalStateException("这台设备不能读网页")
    /** MCP 工具清单。 */
    suspend fun mcpToolDefs(): List<Triple<String, String, kotlinx.serialization.json.JsonObject>> = emptyList()
    /** 调一个 MCP 工具。 */
    suspend fun mcpCall(name: String, args: kotlinx.serialization.json.JsonObject): String = "这台设备没有外部工具"
    /** 读这段对话现成的梗概与对应的计数（没梗概返 ("", 0)）。 */
    fun summaryOf(convId: String): Pair<String, Long> = "" to 0L
    /** 把「提的要求 + 做出来的结果」交给检查员判一次。 */
    suspend fun autoCheck(convId: String, request: String, action: String): String? = "这台设备没有检查员"
    /** 保存生成的图片 → markdown 内嵌行；做不到返回空串。 */
    fun keepImage(file: File): String = ""
    /**
     * It has no default, so each host decides how an error, optionally with its provider, is
     * worded.
     */
    fun friendlyError(e: Throwable, p: ProviderConfig? = null): String
    fun commanderPort(): Int? = null
    /** 本地工作区；没有则返回 null。 */
    fun localWorkspace(): File? = null

    /** 后台跑命令（起进程返编号 / 读输出 / 停进程）。起不了返 null。 */
    fun startBackground(convId: String, command: String, dir: File): String? = null
    /**
     * The default null matches startBackground's default, which never hands out an id.
     */
    fun backgroundOutput(id: String): String? = null
    fun stopBackground(convId: String, id: String) {}

    /** 在本地目录提交一次 git；返回 (是否成功, 说明)。 */
    suspend fun commitLocal(dir: File, message: String): Pair<Boolean, String> = false to "这台设备不能跑 git"
    /**
     * It has no default, so each host must supply a CodeBackup for every conversation.
     */
    fun backupOf(convId: String): CodeBackup
    /** 按查询召回相关记忆；没有则返回 null。 */
    fun codeMemories(convId: String, query: String, chars: Int): Recorder.Recalled? = null
    /** 标记这些记忆已被召回。 */
    fun noteRecalled(ids: List<String>) {}
}
