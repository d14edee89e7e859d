/*
 * Gives chat conversations a set of file tools and runs them. chatFileTools() offers the tool
 * schemas only when the conversation has file access. runChatFileTool() then executes each call by
 * name against the granted folders, the project folder, or the whole disk when fileOpen is set.
 * Writes and deletes needing approval park a CompletableDeferred in chatWaits under the tool-call
 * id and show a waiting card, and chatDecide() completes it with the user's decision. Each write
 * or delete is saved to the conversation's backup under a fresh change id, which chatReview() uses
 * to put the original back on rejection.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.CommandResult
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.FileChange
import com.ixratix.jixunying.model.ToolStep
import java.io.File
import java.nio.file.FileSystems
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

// 聊天里的文件工具：对话给了文件夹（grantedPaths）或打开了"能看这台电脑的文件"（fileOpen）时，
// 模型能列目录、找文件、搜内容、读文档；写和删要用户批准（fileAuto 时直接做），改动前先备份原件。

/** 等用户批准的步骤：步骤 id → (决定, 附言)。 */
private val chatWaits = ConcurrentHashMap<String, CompletableDeferred<Pair<String, String>>>()

/**
 * Builds one function-tool entry. props and required are raw JSON fragments spliced into the
 * parameters schema, so required must be a comma-separated list of quoted property names.
 */
private fun tool(name: String, desc: String, props: String, required: String) = buildJsonObject {
    put("type", "function")
    putJsonObject("function") {
        put("name", name); put("description", desc)
        put("parameters", Json.parse("""{"type":"object","properties":{$props},"required":[$required]}"""))
    }
}

/**
 * Six tools in all. The shared path property fragment is reused by every tool that takes a path.
 */
private val CHAT_FILE_TOOLS = buildJsonArray {
    val path = """"path":{"type":"string","description":"完整路径"}"""
    add(tool("list_folder", "列出文件夹里的文件和子文件夹", path, "\"path\""))
    add(tool("find_files", "按文件名找文件，pattern 是通配符，如 *.docx 或 报告*", """"pattern":{"type":"string"}""", "\"pattern\""))
    add(tool("search_in_files", "在文件内容里搜一段文字（regex 为 true 时按正则）", """"pattern":{"type":"string"},"regex":{"type":"boolean"}""", "\"pattern\""))
    add(tool("read_document", "读一个文件的文字（也能读 Word / Excel / PDF）", path, "\"path\""))
    add(tool("write_file", "新建或覆盖一个文本文件（要用户批准）", "$path,\"content\":{\"type\":\"string\"}", "\"path\",\"content\""))
    add(tool("delete_file", "删掉一个文件或文件夹（要用户批准，原件会备份）", path, "\"path\""))
}

/** 这个对话给模型的文件工具；没给文件权限时为空。 */
internal fun chatFileTools(conv: Conversation?): JsonArray =
    if (conv != null && (conv.fileOpen || conv.grantedPaths.isNotEmpty())) CHAT_FILE_TOOLS else JsonArray(emptyList())

/**
 * The same six names declared in CHAT_FILE_TOOLS.
 */
internal val CHAT_FILE_NAMES = setOf("list_folder", "find_files", "search_in_files", "read_document", "write_file", "delete_file")

/** 路径在给过的文件夹里（或开了全盘）。 */
private fun allowed(conv: Conversation, f: File): Boolean =
    conv.fileOpen || conv.grantedPaths.any { g -> f.absoluteFile.normalize().startsWith(File(g).absoluteFile.normalize()) }

/** 执行一个文件工具，返回 (步骤卡片, 给模型的结果文字)。 */
internal suspend fun Engine.runChatFileTool(convId: String, msgId: String, tc: ToolCall): Pair<ToolStep, String> {
    val conv = state.conversation(convId) ?: return ToolStep(tc.name, "", ok = false) to "对话不在了"
    // Argument JSON that fails to parse is treated as no arguments, so the call runs with no path
    // or pattern.
    val args = runCatching { Json.parse(tc.arguments).jsonObject }.getOrNull() ?: JsonObject(emptyMap())
    val path = str(args, "path").orEmpty().trim()
    val f = File(path)
    // Roots for find_files and search_in_files are the granted folders plus the project folder,
    // keeping only existing directories. These two tools walk only these roots and do not consult
    // fileOpen.
    val roots = (conv.grantedPaths + listOfNotNull(conv.code?.folder)).map(::File).filter { it.isDirectory }
    val step = ToolStep(tc.name, path.ifBlank { str(args, "pattern").orEmpty() }, id = tc.id)
    // The step card keeps at most 4000 characters of output, while the model gets the full result
    // text.
    fun done(ok: Boolean, note: String, out: String = note) = step.copy(ok = ok, note = note, output = out.take(4000)) to out
    // For list_folder, listFiles returns null for a missing path or a plain file, which becomes
    // the not-a-folder result. An empty folder gets a placeholder line. Folders end with a slash
    // and files show their size in bytes.
    return when (tc.name) {
        "list_folder" -> if (!allowed(conv, f)) done(false, "没给这个位置的权限") else f.listFiles()?.sortedWith(FilesByName())
            ?.joinToString("\n") { if (it.isDirectory) "${it.name}/" else "${it.name}（${it.length()} 字节）" }
            ?.let { done(true, "列了 ${f.name}", it.ifBlank { "（空文件夹）" }) } ?: done(false, "不是文件夹：$path")
        "find_files" -> {
            val p = str(args, "pattern").orEmpty()
            val fs = FileSystems.getDefault()
            val found = mutableListOf<File>()
            roots.forEach { chatFind(it, fs.getPathMatcher("glob:**/$p"), fs.getPathMatcher("glob:$p"), found) }
            done(true, "找到 ${found.size} 个", found.sortedWith(FilesByLastModifiedDesc()).take(100).joinToString("\n") { it.path }.ifBlank { "没找到" })
        }
        "search_in_files" -> {
            val p = str(args, "pattern").orEmpty()
            // A regex is built only when the call asks for one and the pattern compiles. Otherwise
            // re is null and chatGrep gets only the raw pattern.
            val re = if (str(args, "regex") == "true") runCatching { Regex(p) }.getOrNull() else null
            val hits = mutableListOf<String>()
            // The extension set passed to chatGrep lists binary media, archives and the PDF and
            // Office formats that read_document handles.
            roots.forEach { chatGrep(hits, setOf("png", "jpg", "jpeg", "gif", "zip", "exe", "dll", "so", "mp4", "mp3", "pdf", "docx", "xlsx"), re, p, it) }
            done(true, "${hits.size} 处", hits.joinToString("\n").ifBlank { "没搜到" })
        }
        "read_document" -> when {
            !allowed(conv, f) -> done(false, "没给这个位置的权限")
            !f.isFile -> done(false, "没有这个文件：$path")
            // 收录的文件夹里的文档走文档库（有缓存），别处的现读
            docs.roots().any { f.absolutePath.startsWith(it.absolutePath) } ->
                runToolText(DocEntry(f.absolutePath, f.name, f.length(), f.lastModified())).let { done(true, "读了 ${f.name}（${it.length} 字）", it.take(80_000)) }
            else -> {
                // Outside the document roots the file is extracted fresh on each call. Both
                // branches cap the text sent to the model at 80,000 characters.
                val (text, note) = extractFile(f)
                if (text == null) done(false, note) else done(true, "读了 ${f.name}（${text.length} 字）", text.take(80_000))
            }
        }
        "write_file", "delete_file" -> {
            val writing = tc.name == "write_file"
            // Approval is skipped only when fileAuto is on and the path is inside the allowed
            // area. A path outside that area always asks, even with fileAuto set.
            if (!conv.fileAuto || !allowed(conv, f)) {
                // The deferred is registered before the card appears, so a decision arriving right
                // away finds it.
                val wait = CompletableDeferred<Pair<String, String>>().also { chatWaits[tc.id] = it }
                // Replaces any existing card for this call with a waiting one. A failure to update
                // the message does not stop the wait.
                runCatching { updateMessage(convId, msgId, false) { m -> m.copy(tools = m.tools.filter { it.id != tc.id } + step.copy(approval = "waiting")) } }
                // Suspends until chatDecide completes the entry. finally removes the entry even if
                // the wait is cancelled.
                val (decision, note) = try { wait.await() } finally { chatWaits.remove(tc.id) }
                // deny ends the call as denied, with the user's note appended when it is not
                // blank.
                if (decision == "deny") return done(false, "用户没同意" + note.takeIf { it.isNotBlank() }?.let { "：$it" }.orEmpty()).let { (s, o) -> s.copy(approval = "denied") to o }
                // widen grants the file's parent folder, or the path itself when it has no parent,
                // to the conversation and then goes ahead. Any decision other than deny also goes
                // ahead.
                if (decision == "widen") (f.parentFile ?: f).path.let { dir -> updateConversation(convId) { it.copy(grantedPaths = (it.grantedPaths + dir).distinct()) } }
            }
            // One change id links the backup, the FileChange and any later chatReview.
            val cid = newId()
            if (writing) {
                val content = str(args, "content").orEmpty()
                // The old text is read before the backup and write so the line counts can be
                // computed. null marks a newly created file.
                val before = if (f.isFile) runCatching { f.readText() }.getOrNull() else null
                // The backup is saved before writing, so the original exists to restore if the
                // change is rejected.
                codeBackup(convId).save(cid, f)
                val err = runCatching { f.absoluteFile.parentFile?.mkdirs(); f.writeText(content) }.exceptionOrNull()
                if (err != null) done(false, "写不进去：${err.message}")
                else {
                    val old = before?.lines().orEmpty(); val new = content.lines()
                    // The counts are line-set differences, not a diff. For example, old a,b and
                    // new a,c,c give added 2 (both c lines) and removed 1 (b), and merely
                    // reordering lines counts as no change.
                    val change = FileChange(cid, f.path, added = (new - old.toSet()).size, removed = (old - new.toSet()).size, created = before == null)
                    step.copy(ok = true, approval = "allowed", note = if (before == null) "新建了 ${f.name}" else "改了 ${f.name}", change = change) to "写好了：${f.path}"
                }
            } else {
                // The file count is taken before deleting, since the folder is gone afterwards. A
                // single file counts as 1.
                val n = if (f.isDirectory) chatDeleteCount(f) else 1
                val err = chatDeleteErr(f.isDirectory, this, convId, cid, f)
                if (err != null) done(false, "删不掉：${err.message}")
                else step.copy(ok = true, approval = "allowed", note = "删了 ${f.name}（$n 个文件，原件备份了）",
                    change = FileChange(cid, f.path)) to "删好了：${f.path}"
            }
        }
        else -> done(false, "没有这个工具")
    }
}

/** 用户对一个在等的文件步骤的决定；不是聊天里的步骤就交给 Code 栏。 */
internal suspend fun Engine.chatDecide(c: Command.ChatDecide): CommandResult =
    chatWaits[c.stepId]?.let { it.complete(c.decision to c.note); CommandResult(true) } ?: code.handle(c)

/** 聊天里拒绝一处已做的文件改动：用备份把原件放回去。 */
internal fun Engine.chatReview(c: Command.CodeReview): CommandResult {
    // Finds the message and step whose FileChange carries this change id in the conversation's
    // current messages.
    val (msg, step) = snapshot(c.convId).firstNotNullOfOrNull { m -> m.tools.firstOrNull { it.change?.id == c.changeId }?.let { m to it } }
        ?: return CommandResult(false, "找不到这处改动")
    val ch = step.change ?: return CommandResult(false, "找不到这处改动")
    // Accepting only marks the step. Rejecting first restores the original, passing chatRevertOk
    // the folder backup path under storage.root/code/convId with the change id and .dir, together
    // with the FileChange.
    if (!c.accept) {
        val dirBak = File(File(File(storage.root, "code"), c.convId), "${c.changeId}.dir")
        // If restoring fails, the step keeps its earlier approval state and the command reports
        // failure.
        if (!chatRevertOk(dirBak, this, c.convId, c.changeId, ch)) return CommandResult(false, "原件放不回去了")
    }
    // Only the matching step's approval changes; the other tool steps in the message are left as
    // they are.
    updateMessage(c.convId, msg.id) { m -> m.copy(tools = m.tools.map { if (it.id == step.id) it.copy(approval = if (c.accept) "accepted" else "rejected") else it }) }
    return CommandResult(true)
}
