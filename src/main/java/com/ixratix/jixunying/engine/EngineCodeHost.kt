/*
 * Adapts an Engine to the CodeHost interface so that code-run features reach the engine's state,
 * memories, messages, LLM client, search, MCP tools, git and storage. Most members forward
 * straight to one Engine call. A few add logic of their own: memory lookup is skipped when a
 * conversation turns memory off, images are shrunk and stored as attachments, MCP tools are
 * matched by function name, URL fetches retry once in the other mode, and message attachments are
 * split into inline text and image data URLs. The only field is the wrapped Engine, and any shared
 * state lives there.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.CodeBackup
import com.ixratix.jixunying.engine.code.CodeRunner
import com.ixratix.jixunying.model.AppState
import com.ixratix.jixunying.model.Attachment
import com.ixratix.jixunying.model.AttachmentKind
import com.ixratix.jixunying.model.CodeSpec
import com.ixratix.jixunying.model.Event
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.SearchSource
import com.ixratix.jixunying.model.ToolStep

import java.io.File

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * [CodeHost] 的真身：把 Engine 的能力递到 Code 包里。Code 的每一句"去拿点什么/让它发生一件事"，
 * 兑成的都是这里的某个方法，落到 Engine 那份真家当（记忆、会话、LLM、压缩、联网、MCP、执行器……）上。
 */
class EngineCodeHost(private val e: Engine) : CodeHost {
    override val state: AppState get() = e.state

    override fun localWorkspace(): File? = e.localWorkspace()

    override val runner: CodeRunner? get() = e.codeRunner

    /**
     * Returns null both for an unknown conversation id and when its memoryMode is "off". Otherwise
     * the conversation's memoryTopic scopes the pick, and query and chars are passed through
     * unchanged.
     */
    override fun codeMemories(convId: String, query: String, chars: Int): Recorder.Recalled? {
        val conv = state.conversation(convId) ?: return null
        // 会话关了记忆，代码这边也不取记忆。
        if (conv.memoryMode == "off") return null
        return e.pickMemories(conv.memoryTopic, query, chars)
    }

    override fun noteRecalled(ids: List<String>) {
        // 取出来用过的记忆照样记一笔。
        if (ids.isNotEmpty()) e.markRecalled(ids)
    }
    override val llmClient: LlmClient get() = e.llm

    override fun backupOf(convId: String): CodeBackup = e.codeBackup(convId)

    override fun messagesOf(convId: String): List<Message> = e.snapshot(convId)

    override fun newId(): String = e.newId()

    override fun now(): Long = e.now()

    override fun addMessage(m: Message) = e.addMessage(m)

    override fun updateMessage(convId: String, id: String, persist: Boolean, transform: (Message) -> Message): Message =
        e.updateMessage(convId, id, persist, transform)

    override fun appendDelta(convId: String, id: String, content: String, reasoning: String) =
        e.appendDelta(convId, id, content, reasoning)

    /**
     * The block is wrapped in a lambda so that launchFor ties the job to this conversation id.
     */
    override fun launch(convId: String, block: suspend () -> Unit): Job = e.launchFor(convId) { block() }

    override fun cancel(convId: String) = e.stop(convId)

    /**
     * The parameter e shadows the Engine field, so the field must be reached through this.e.
     */
    override fun friendlyError(e: Throwable, p: ProviderConfig?): String = this.e.friendlyError(e, p)

    override fun updateCode(convId: String, transform: (CodeSpec) -> CodeSpec) =
        e.updateCodeSpec(convId, transform)

    /**
     * A fresh empty list is passed, so anything runSearch collects into it is dropped. Only the
     * returned pair reaches the caller.
     */
    override suspend fun webSearch(query: String): Pair<ToolStep, List<SearchSource>> {
        // 联网面在 Code 里也是通的。
        return e.runSearch(query, mutableListOf())
    }

    override suspend fun autoCheck(convId: String, request: String, action: String): String? =
        e.autoVerdict(convId, request, action)

    override fun commanderPort(): Int? = e.mcpPort

    override suspend fun commitLocal(dir: File, message: String): Pair<Boolean, String> {
        // A null gitHub() result gives (false, a message that this device can't run git).
        // Otherwise the commit's ok flag and text are returned.
        val r = e.gitHub()?.commit(dir, message) ?: return false to "这台设备不能跑 git"
        return r.ok to r.text
    }

    /**
     * Returns the new attachment id, or "" when the image is rejected or anything throws. Files
     * over 30 MiB are refused before they are read. If shrinkImageToJpeg returns null, the raw
     * bytes are kept only up to 2,000,000 bytes. For example, an unshrinkable 3 MB PNG gives "",
     * while an unshrinkable 1 MB PNG is stored as a .png with a MIME type from
     * DocExtract.imageMime.
     */
    override fun keepImage(file: File): String = try {
        if (!file.isFile || file.length() > 30L * 1024 * 1024) ""
        else {
            val raw = file.readBytes()
            val cut = shrinkImageToJpeg(raw, 1280, 400_000)
            if (cut == null && raw.size > 2_000_000) ""
            else {
                val id = newId()
                val name = file.nameWithoutExtension + if (cut == null) ".${file.extension.lowercase()}" else ".jpg"
                val mime = cut?.let { "image/jpeg" } ?: DocExtract.imageMime(file.name, "")
                e.storage.putFile(
                    Attachment(id, name, mime, (cut ?: raw).size.toLong(), AttachmentKind.IMAGE,
                        note = "Code 栏里 AI 看过的图"),
                    cut ?: raw, null)
                id
            }
        }
    } catch (_: Throwable) { "" }

    /**
     * Only the function name is exposed. The description is prefixed with the tool's own name so
     * the caller can tell which external tool it is.
     */
    override suspend fun mcpToolDefs(): List<Triple<String, String, JsonObject>> =
        e.mcpTools().map { (fn, _, t) ->
            Triple(fn, "（外部工具 ${t.name}）${t.description}", t.inputSchema)
        }

    override suspend fun mcpCall(name: String, args: JsonObject): String {
        // The lookup matches the function name, which is the first element, but the client is
        // called with tool.name. An unknown name or a thrown error comes back as a message string
        // instead of an exception, with the error text cut to 300 characters.
        val (_, client, tool) = e.mcpTools().firstOrNull { it.first == name }
            ?: return "没有这个外部工具：$name"
        return try {
            client.call(tool.name, args)
        } catch (err: Throwable) {
            "外部工具出错：${err.message?.take(300)}"
        }
    }

    override fun startBackground(convId: String, command: String, dir: File): String? =
        e.startBackground(convId, command, dir)

    override fun summaryOf(convId: String): Pair<String, Long> {
        val memo = e.storage.loadMemo(convId)
        return memo.summary to memo.upToTime
    }

    /**
     * Removal happens under the list's own lock, then the list is saved. One MessageRemoved event
     * is emitted for each requested id, even an id that matched no message.
     */
    override fun removeMessages(convId: String, ids: List<String>) {
        val list = e.messages(convId)
        synchronized(list) { list.removeAll { it.id in ids } }
        e.save(convId)
        ids.forEach { id -> e.emit(Event.MessageRemoved(convId, id)) }
    }

    override fun compactLater(convId: String) {
        // Runs on e.scope rather than through launchFor, and returns without waiting for
        // compaction.
        e.scope.launch { e.compact(convId) }
    }

    override fun backgroundOutput(id: String): String? = e.codeRunner?.backgroundOutput(id)

    override fun stopBackground(convId: String, id: String) {
        // When there is no runner, nothing is stopped, but the record is still marked as not
        // running.
        e.codeRunner?.stopBackground(id)
        e.markBg(convId, id) { it.copy(running = false) }
    }

    /**
     * Any throwable from the first fetch (mode false) triggers one retry with mode true. An
     * exception from the retry propagates to the caller.
     */
    override suspend fun fetchUrl(url: String, find: String?): String = try {
        e.search.fetch(url, false, find.orEmpty())
    } catch (_: Throwable) {
        // 第一次抓取失败就换另一种方式再抓一次。
        e.search.fetch(url, true, find.orEmpty())
    }

    /** 把一个用户话头的文件拆成"贴进正文的字"和"挂进 API 请求的图"。 */
    override fun attachmentParts(m: Message, latest: Boolean, vision: Boolean): Pair<String, List<String>> {
        // Documents and images the model can't view go into the text as inline text. Images it can
        // view go into the list as data URLs.
        val text = StringBuilder()
        val images = mutableListOf<String>()
        for (f in m.attachments) {
            when (f.kind) {
                AttachmentKind.DOCUMENT -> {
                    val body = e.storage.fileText(f.id)
                    // 最新一条给全文、更早的省字；视频/音频的字幕也用同一个上限。
                    val cap = if (latest) 80_000 else 4_000
                    when {
                        f.isVideo -> {
                            val meta = e.storage.fileMeta(f.id) ?: f
                            // Frames are used only when vision is on, this is the latest message
                            // and the stored metadata has frames. When metadata is missing, the
                            // attachment itself stands in.
                            e.appendVideo(meta, body, cap, vision && latest && meta.frames.isNotEmpty(), vision, text, images)
                        }
                        f.isAudio -> {
                            val meta = e.storage.fileMeta(f.id) ?: f
                            e.appendAudio(meta, body, cap, false, text, images)
                        }
                        else -> {
                            text.append("\n\n[附件：").append(f.name).append("]")
                            if (body == null) text.append("（读不出文字：").append(f.note).append("）")
                            else {
                                text.append("\n```\n").append(body.take(cap))
                                // For example, a 100,000-character body in the latest message
                                // keeps its first 80,000 characters plus a note giving the full
                                // length.
                                if (body.length > cap) text.append("\n…（共 ${body.length} 字，后面省略）")
                                text.append("\n```")
                            }
                        }
                    }
                }
                AttachmentKind.IMAGE, AttachmentKind.GENERATED_IMAGE -> {
                    // Only the latest message on a vision model gets a data URL. If imageDataUrl
                    // returns null, a text placeholder is written instead, and it says "sent
                    // earlier" whenever vision is on.
                    val url = if (vision && latest) e.imageDataUrl(f) else null
                    if (url != null) images += url
                    else text.append("\n[图片：").append(f.name)
                        .append(if (vision) "（以前发过的）]" else "，这个模型看不了图片]")
                }
            }
        }
        return text.toString() to images
    }
}
