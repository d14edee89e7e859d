/*
 * Describes each extra tool to the model as a JSON function schema, and carries out the calls the
 * model makes. chatTools chooses this turn's schemas from the providers, the conversation's images
 * and the document index. runChatTool parses the arguments, dispatches on the name, and returns a
 * ToolStep card together with the text fed back to the model. Made files are stored with storage
 * and attached to the answering message, except drawings, which go on a separate painter message.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Attachment
import com.ixratix.jixunying.model.AttachmentKind
import com.ixratix.jixunying.model.ImagePick
import com.ixratix.jixunying.model.ImageTuning
import com.ixratix.jixunying.model.MediaPick
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.MsgStatus
import com.ixratix.jixunying.model.Role
import com.ixratix.jixunying.model.ToolStep
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// 聊天里的其它工具：画图（画好的图挂在一条画师消息下）、改图、写 Word / Excel（挂在这条回答上）、找收录的文档。

private fun chatTool(name: String, desc: String, required: List<String>, props: JsonObjectBuilder.() -> Unit) = buildJsonArray {
    // Each schema sits alone in a one-element array, so chatTools can join them with + and drop a
    // tool by adding an empty array.
    add(buildJsonObject {
        put("type", "function")
        putJsonObject("function") {
            put("name", name)
            put("description", desc)
            putJsonObject("parameters") {
                put("type", "object")
                putJsonObject("properties", props)
                putJsonArray("required") { required.forEach { add(JsonPrimitive(it)) } }
            }
        }
    })
}

private fun JsonObjectBuilder.text(name: String, desc: String) = putJsonObject(name) { put("type", "string"); put("description", desc) }

private val DRAW_TOOL = chatTool("draw_image", "画一张图：用户说「画一张……」、要插图或海报时用。画好的图直接发到对话里。", listOf("prompt")) {
    text("prompt", "画什么：主体、场景、风格、画里要写的字，写具体")
    text("model", "用户点名要用的生图模型；没点名不填")
}

private val EDIT_TOOL = chatTool("edit_image",
    "改对话里的一张图（用户发来的或画好的），一步步做，改好的图发到对话里。每步的 op：crop（x、y、w、h）裁剪、resize（w 或 h）缩放、" +
        "rotate（deg）旋转、flip（dir：h 左右、v 上下）翻转、light（brightness -255～255、contrast 倍数）调亮度对比度、gray 变黑白、" +
        "erase_flat（tol）去掉纯色底、erase_color（color 如 #ffffff、tol）抠掉一种颜色、paste（file、x、y、w）贴上另一张图、redraw（prompt）交给 AI 按说法重画。",
    listOf("steps")) {
    text("file", "图的文件名；不填就是对话里最近的一张")
    putJsonObject("steps") {
        put("type", "array"); put("description", "按顺序做的步骤，每步一个对象，如 {\"op\":\"gray\"}")
        putJsonObject("items") { put("type", "object") }
    }
}

private val WORD_TOOL = chatTool("write_word", "把内容写成一份 Word 文件（.docx）发给用户：用户要 Word、文档文件时用。", listOf("name", "markdown")) {
    text("name", "文件名，不带扩展名")
    text("markdown", "正文，用 Markdown：# 标题、- 列表、**加粗**、[字](网址)")
}

private val EXCEL_TOOL = chatTool("write_excel", "把一张表写成 Excel 文件（.xlsx）发给用户：用户要表格、Excel 文件时用。第一行是表头。", listOf("name", "rows")) {
    text("name", "文件名，不带扩展名")
    putJsonObject("rows") {
        put("type", "array"); put("description", "表的每一行，每行是一组格子里的字")
        putJsonObject("items") { put("type", "array"); putJsonObject("items") { put("type", "string") } }
    }
}

private val DOC_SEARCH_TOOL = chatTool("search_docs", "在用户收录的文档（Word、Excel、PPT、PDF、文本）里找：用户说「找一下我那份……」或问起自己文档里的内容时用。", listOf("query")) {
    text("query", "要找的文档名或内容，几个词")
}

/**
 * The same five names that runChatTool's when handles.
 */
internal val CHAT_TOOL_NAMES = setOf("draw_image", "edit_image", "write_word", "write_excel", "search_docs")

/** 对话里最近的一张图（用户发的或画好的）。 */
private fun Engine.latestImage(convId: String): Attachment? =
    snapshot(convId).asReversed().flatMap { it.attachments + it.quoted }.firstOrNull { it.kind != AttachmentKind.DOCUMENT }

/** 这一轮给模型的这些工具：有能画图的服务商才给画图，对话里有图（或能画）才给改图，收录了文档才给找文档。 */
internal fun Engine.chatTools(convId: String): JsonArray {
    val draw = ImagePick.candidates(state.providers).isNotEmpty()
    val none = JsonArray(emptyList())
    // e.g. no image provider, one picture in the chat and an empty index give edit_image,
    // write_word and write_excel.
    return JsonArray((if (draw) DRAW_TOOL else none) + (if (draw || latestImage(convId) != null) EDIT_TOOL else none) +
        WORD_TOOL + EXCEL_TOOL + (if (state.docIndex.count > 0) DOC_SEARCH_TOOL else none))
}

/** 执行一个聊天工具，返回 (步骤卡片, 给模型的结果文字)。 */
internal suspend fun Engine.runChatTool(convId: String, msgId: String, tc: ToolCall): Pair<ToolStep, String> {
    // Arguments that are not a JSON object become an empty object, so each tool sees missing
    // fields instead of a parse error.
    val args = runCatching { Json.parse(tc.arguments).jsonObject }.getOrNull() ?: JsonObject(emptyMap())
    // The card's input is the first of prompt, name, query and file that is present.
    val step = ToolStep(tc.name, (str(args, "prompt") ?: str(args, "name") ?: str(args, "query") ?: str(args, "file")).orEmpty(), id = tc.id)
    // The card's output is capped at 4000 characters, while the model still gets the full text.
    fun done(ok: Boolean, note: String, out: String = note) = step.copy(ok = ok, note = note, output = out.take(4000)) to out
    return try {
        when (tc.name) {
            "draw_image" -> drawTool(convId, str(args, "prompt").orEmpty(), str(args, "model"), step)
            "edit_image" -> {
                // Counts the edit_image cards already on this answer; at MAX_PHOTO_TRIES the tool
                // refuses, so one answer cannot keep editing.
                if (snapshot(convId).firstOrNull { it.id == msgId }?.tools.orEmpty().count { it.kind == "edit_image" } >= MAX_PHOTO_TRIES)
                    return done(false, "这条回答已经改了 $MAX_PHOTO_TRIES 次图，先停下问问用户")
                val file = str(args, "file").orEmpty()
                // A blank file means the latest picture, a named one is looked up with convImage,
                // and finding none ends the call with a failed card.
                val src = (if (file.isBlank()) latestImage(convId) else convImage(convId, file)) ?: return done(false, "对话里找不到图《$file》")
                val steps = (args["steps"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
                val (made, png, diff) = editImageDone(storage.fileBytes(src.id), src.name, steps, this, convId, msgId)
                val ext = if (png) "png" else "jpg"
                // The MIME type comes from mimeOf on a name built only for its extension.
                val a = Attachment(newId(), "改-${now()}.$ext", VideoMedia.mimeOf("x.$ext"), made.third.size.toLong(), AttachmentKind.GENERATED_IMAGE, generated = true)
                storage.putFile(a, made.third, null)
                val card = step.copy(input = src.name, ok = true, note = diff.text, output = made.second.notes.joinToString("\n"), image = a.id)
                updateMessage(convId, msgId) { editImageAttach(Ref.ObjectRef<Message>(), a, card, "", it) }
                card to "改好了（${a.name}，${diff.text}），图已经发在对话里。"
            }
            "write_word", "write_excel" -> {
                val word = tc.name == "write_word"
                // Cells that are not JSON primitives, and rows that are not arrays, become empty.
                val rows = (args["rows"] as? JsonArray)?.map { r -> (r as? JsonArray)?.map { (it as? JsonPrimitive)?.content.orEmpty() }.orEmpty() }.orEmpty()
                // Excel's stored text is its cells tab-separated, one row per line: [[a,b],[1,2]]
                // gives "a\tb\n1\t2".
                val body = if (word) str(args, "markdown").orEmpty() else rows.joinToString("\n") { it.joinToString("\t") }
                val ext = if (word) "docx" else "xlsx"
                // An extension the model already added is removed first, so "plan.docx" stays
                // plan.docx rather than plan.docx.docx; a blank name becomes 文件.
                val name = str(args, "name").orEmpty().removeSuffix(".$ext").ifBlank { "文件" } + ".$ext"
                val bytes = if (word) OfficeWriter.word(body) else OfficeWriter.excel(rows)
                val a = Attachment(newId(), name, VideoMedia.mimeOf(name), bytes.size.toLong(), AttachmentKind.DOCUMENT, textChars = body.length, generated = true)
                storage.putFile(a, bytes, body)
                updateMessage(convId, msgId) { it.copy(attachments = it.attachments + a) }
                done(true, "写好了 $name", "写好了，文件《$name》已经发在对话里。")
            }
            "search_docs" -> {
                // At most 8 hits; an empty result still counts as ok, with 没找到 as the text.
                val hits = docs.search(str(args, "query").orEmpty(), 8)
                done(true, "找到 ${hits.size} 份", hits.joinToString("\n\n") { "《${it.name}》${it.path}\n${it.snippet}" }.ifBlank { "没找到" })
            }
            else -> done(false, "没有这个工具")
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than turned into a failed card, so stopping a turn
        // really stops it.
        throw e
    } catch (e: Throwable) {
        // Any other error becomes a failed card whose text the model reads and can react to.
        done(false, "没做成：${friendlyError(e)}")
    }
}

/** 画一张：点了名的用那个模型（认得出家族名也行），没点的按 [imageChoice] 挑；画好的图挂在一条画师消息下。 */
private suspend fun Engine.drawTool(convId: String, prompt: String, model: String?, step: ToolStep): Pair<ToolStep, String> {
    val all = ImagePick.candidates(state.providers)
    // A model name that MediaPick.clean empties counts as not named.
    val named = model?.takeIf { MediaPick.clean(it).isNotEmpty() }
    // A named model is looked up by MediaPick.image first and then by family name among the
    // candidates; with no name, imageChoice picks one from the prompt.
    val choice = (if (named != null) MediaPick.image(state, named) ?: all.firstOrNull { ImageTuning.namedIn(it.modelId, named) } else imageChoice(prompt))
        ?: return (if (all.isEmpty()) NO_IMAGE_MODEL else "没有「$named」这个生图模型。能用的：${all.joinToString("、") { it.modelId }}。").let { step.copy(ok = false, note = it) to it }
    // The painter message is added as STREAMING before painting starts, so it is already in the
    // conversation while the picture is being made.
    val shell = Message(newId(), convId, Role.AI, PAINTER_ID, "", now(), MsgStatus.STREAMING)
    addMessage(shell)
    try {
        // UsageTag records the usage under image for this conversation.
        val painted = withContext(UsageTag("image", convId)) { paintAuto(prompt, state.settings.imageGen.size, choice) }
        val a = Attachment(newId(), "画-${now()}.${if (painted.mime == "image/png") "png" else "jpg"}", painted.mime,
            painted.bytes.size.toLong(), AttachmentKind.GENERATED_IMAGE, generated = true)
        storage.putFile(a, painted.bytes, null)
        val card = ToolStep("image", prompt, note = "${choice.providerName} · ${painted.model} · ${MediaPick.imagePriceText(state, choice.providerId, painted.model)}", id = newId(), image = a.id)
        updateMessage(convId, shell.id) { editImageAttach(Ref.ObjectRef<Message>(), a, card, "", it) }
        updateMessage(convId, shell.id) { it.copy(status = MsgStatus.DONE) }
        return step.copy(ok = true, note = card.note, image = a.id) to "画好了（${a.name}，${card.note}），图已经发在对话里。"
    } catch (e: CancellationException) {
        // runCatching keeps a failing status update from replacing the cancellation that is
        // rethrown next.
        runCatching { updateMessage(convId, shell.id) { it.copy(status = MsgStatus.STOPPED) } }
        throw e
    } catch (e: Throwable) {
        // The painter message keeps the error, and the model gets the same text back.
        updateMessage(convId, shell.id) { it.copy(status = MsgStatus.ERROR, error = friendlyError(e)) }
        return step.copy(ok = false, note = friendlyError(e)) to "没画成：${friendlyError(e)}"
    }
}
