/*
 * Exports one conversation in two ways: as a single Markdown file saved through the platform, or
 * as a folder of attachments, a JSON dump and the Markdown, sent part by part to a paired
 * computer's backend. Both paths first load the messages into the local store if they are missing,
 * then read them from the store's message map. Both build the Markdown with conversationMarkdown.
 * sendConversationToComputer checks pairing, connection and the remote feature flag, blocks a
 * second send of the same conversation through a module-level set, then runs sendConversationFiles
 * in the controller scope and reports the result as a toast.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.client.Backend
import com.ixratix.jixunying.client.ConnState
import com.ixratix.jixunying.model.AppState
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.Role
import com.ixratix.jixunying.model.appJson

import kotlin.io.encoding.Base64

import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// 把一个对话导出成 Markdown 文件

fun exportConversationMarkdown(ctl: AppController, state: AppState, c: Conversation) {
    ctl.scope.launch {
        // 导出要完整的消息，没翻过的先拉一遍
        if (!ctl.backend.store.hasMessages(c.id)) {
            // This load must finish before the store is read on the next lines; otherwise a
            // conversation never opened would look empty.
            ctl.backend.call(Command.LoadMessages(c.id))
        }
        val msgs = ctl.backend.store.messages.value[c.id].orEmpty()
        if (msgs.isEmpty()) {
            ctl.toast("这个对话还没有消息")
            return@launch
        }
        val markdown = conversationMarkdown(state, c, msgs)
        // Characters not allowed in Windows file names become underscores, so "a/b:c" gives
        // "a_b_c". The title is cut to 40 characters, and a blank result falls back to a default
        // name.
        val safeTitle = c.title.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(40).ifBlank { "对话" }
        val fileName = "$safeTitle.md"
        // A toast appears only when the save succeeds; a failed or cancelled save stays silent.
        if (ctl.platform.saveFile(fileName, markdown.encodeToByteArray())) {
            ctl.toast("已导出《$fileName》")
        }
    }
}

// 把一段对话转成 Markdown
fun conversationMarkdown(state: AppState, c: Conversation, msgs: List<Message>): String = buildString {
    append("# ").append(c.title).append("\n\n")
    // Member ids that no longer resolve in state are dropped, so the members line is omitted when
    // none resolve.
    val names = c.memberIds.mapNotNull { state.member(it)?.name }
    if (names.isNotEmpty()) {
        append("成员：").append(names.joinToString("、")).append("\n\n")
    }
    for (m in msgs) {
        // User messages take the profile name, or a fallback when it is blank; every other message
        // takes its sender's member name, or "AI" when the sender is gone.
        val who = if (m.role == Role.USER) state.profile.name.ifBlank { "我" }
        else state.member(m.senderId)?.name ?: "AI"
        append("## ").append(who).append(" · ").append(formatTime(m.createdAt)).append("\n\n")
        // Only the first element of splitThink's pair is written, trimmed.
        append(splitThink(m.content).first.trim()).append("\n\n")
        for (a in m.attachments) append("- 附件：").append(a.name).append('\n')
        if (m.attachments.isNotEmpty()) append('\n')
    }
}

// 导出文件夹名用的时间戳（按 UTC+8 算时分秒）：日期-时分-秒
private fun exportStamp(now: Long): String {
    fun two(n: Long) = n.toString().padStart(2, '0')
    // Shifts to UTC+8 before the modulo. For now = 0, local = 28,800,000, minuteOfDay = 480 and
    // second = 0, giving "0800" and "00".
    val local = now + 8 * 3_600_000L
    // mod, unlike %, keeps the result non-negative for times before the epoch.
    val minuteOfDay = local.mod(86_400_000L) / 60_000L
    val second = local.mod(60_000L) / 1000L
    // The 年 and 月 markers in dateText's output become dashes and a trailing 日 is dropped, giving
    // date-HHMM-SS.
    return dateText(now).replace("年", "-").replace("月", "-").removeSuffix("日") +
        "-" + two(minuteOfDay / 60) + two(minuteOfDay % 60) + "-" + two(second)
}

// 把一个对话连它的附件一起发到连着的电脑上，存成一个文件夹
// （附件 + 对话.json + 对话.md）。
// 错误不抛出去，塞在返回值里。
suspend fun sendConversationFiles(
    local: Backend,
    computer: Backend,
    state: AppState,
    c: Conversation,
    deviceName: String,
    now: Long = nowMillis(),
): SentToComputer {
    if (!local.store.hasMessages(c.id)) {
        local.call(Command.LoadMessages(c.id))
    }
    val msgs = local.store.messages.value[c.id].orEmpty()
    if (msgs.isEmpty()) {
        // The result carries an empty folder, zero counts and the error text.
        return SentToComputer("", 0, 0, emptyList(), "这个对话还没有消息")
    }
    val stamp = exportStamp(now)
    // Runs of whitespace collapse to one space before the title is trimmed and cut to 30
    // characters.
    val safeTitle = c.title.replace(Regex("\\s+"), " ").trim().take(30)
    val dirName = "$stamp-$safeTitle"

    // Quoted attachments are included. distinctBy keeps the first occurrence, so numbering follows
    // message order.
    val atts = msgs.flatMap { it.attachments + it.quoted }.distinctBy { it.id }
    // 附件在文件夹里的文件名：编号+原名。同一个附件只发一次，消息里出现几回都用这一个。
    val fileNameByAttId = atts.withIndex().associate { (i, a) ->
        a.id to "附件-${(i + 1).toString().padStart(2, '0')}-${a.name.ifBlank { a.id }}"
    }

    // 成员按对话成员 + 发言者收齐，去重保序
    val memberIds = (c.memberIds + msgs.map { it.senderId }).distinct()
    // Ids with no member in state are skipped.
    val members = memberIds.mapNotNull { state.member(it) }
    val exportJson = buildJsonObject {
        put("说明", "AI集训营 手机发给电脑的对话：conversation 是对话设定，members 是成员（不含 Key），" +
            "messages 是全部原始消息（content 里 <think> 那段是推理过程），" +
            "attachmentFiles 是附件编号对应这个文件夹里的文件名")
        put("device", deviceName)
        put("profileName", state.profile.name)
        put("exportedAt", now)
        put("conversation", appJson.encodeToJsonElement(Conversation.serializer(), c))
        putJsonArray("members") {
            for (m in members) {
                add(
                    buildJsonObject {
                        put("id", m.id)
                        put("name", m.name)
                        put("modelId", m.modelId)
                        // Falls back to the raw providerId when the provider is no longer in
                        // state.
                        put("provider", state.provider(m.providerId)?.name ?: m.providerId)
                        put("thinking", m.thinking.name)
                    },
                )
            }
        }
        putJsonObject("attachmentFiles") {
            for ((id, name) in fileNameByAttId) put(id, name)
        }
        put("messages", appJson.encodeToJsonElement(ListSerializer(Message.serializer()), msgs))
    }

    // Overwritten after each acknowledged part with the folder name the computer reports, so error
    // results carry the last name received.
    var folder = ""
    val skipped = ArrayList<String>()
    var files = 0

    // 一个文件分块发完，每块最多试 3 次；出错返回错误文字，发完返回 null。
    // 电脑每回一块都报回它存放的文件夹名
    suspend fun sendFileParts(
        fileName: String,
        bytes: ByteArray,
        lastIsManifest: Boolean,
    ): String? {
        var off = 0
        while (true) {
            // A 1,200,000-byte file goes as parts of 524,288, 524,288 and 151,424 bytes.
            val len = minOf(EXPORT_PART, bytes.size - off)
            // An empty file still sends one empty part marked last, then returns null.
            val isLast = off + len >= bytes.size
            val part = Command.SaveDeviceExportPart(
                dirName,
                fileName,
                off.toLong(),
                Base64.encode(bytes, off, off + len),
                isLast,
                lastIsManifest && isLast,
            )
            // The same part object is sent again on retry, with the same offset and data.
            var r = computer.call(part)
            var tries = 1
            // At most three calls per part; failing any one part abandons the whole file.
            while (!r.ok && tries < 3) {
                tries++
                r = computer.call(part)
            }
            // A blank error message is replaced so the caller always gets readable text.
            if (!r.ok) return r.message.ifBlank { "电脑没回话" }
            folder = r.message
            off += len
            if (off >= bytes.size) return null
        }
    }

    // 附件（原字节发过去）
    for (a in atts) {
        // A missing local file is noted in skipped instead of failing the send, and it does not
        // count toward files.
        val bytes = local.fileBytes(a.id)
        if (bytes == null) {
            skipped += "${a.name}（手机上已经没有这个文件）"
            continue
        }
        val err = sendFileParts(fileNameByAttId.getValue(a.id), bytes, lastIsManifest = false)
        // Stops at the first attachment that fails, reporting the counts reached so far.
        if (err != null) return SentToComputer(folder, msgs.size, files, skipped, "${a.name}：$err")
        files++
    }

    // 对话.json
    val jsonBytes = appJson.encodeToString(JsonObject.serializer(), exportJson).encodeToByteArray()
    // The JSON file is not counted in files, which counts attachments only.
    sendFileParts("对话.json", jsonBytes, lastIsManifest = false)?.let {
        return SentToComputer(folder, msgs.size, files, skipped, it)
    }

    // 对话.md 最后发，它的最后一片带收尾标记
    val mdBytes = conversationMarkdown(state, c, msgs).encodeToByteArray()
    val mdErr = sendFileParts("对话.md", mdBytes, lastIsManifest = true)
    if (mdErr != null) return SentToComputer(folder, msgs.size, files, skipped, mdErr)

    return SentToComputer(folder, msgs.size, files, skipped)
}

// 每片 512 KB
private const val EXPORT_PART = 512 * 1024

// 正在发给电脑的对话，同一个对话不重复发
private val sendingToComputer = mutableSetOf<String>()

// 发给连着的电脑；没配对或没连上就提示一声
fun sendConversationToComputer(ctl: AppController, state: AppState, c: Conversation) {
    val remote = ctl.hub.remote.value
    if (remote == null) {
        ctl.toast("还没配对电脑：设置 → 连接电脑")
        return
    }
    when (val conn = remote.conn.value) {
        is ConnState.Connected -> {}
        is ConnState.Failed -> {
            ctl.toast("没连上电脑：${conn.reason}")
            return
        }
        else -> {
            ctl.toast("正在找电脑，还没连上，等几秒再试")
            return
        }
    }
    // 电脑上的 App 得支持 convExport 才收得了
    if ("convExport" !in remote.store.state.value.features) {
        ctl.toast("电脑上的 AI集训营 太旧，收不了对话；先把电脑更新了")
        return
    }
    // add returns false when the id is already present, so a second tap during a send only shows a
    // toast.
    if (!sendingToComputer.add(c.id)) {
        ctl.toast("这个对话正在发")
        return
    }
    ctl.scope.launch {
        try {
            ctl.toast("正在发给电脑…")
            // now is left at its default, so the folder stamp is the time the send starts.
            val r = sendConversationFiles(ctl.hub.local, remote, state, c, ctl.platform.deviceName)
            ctl.toast(
                if (r.error != null) "没发完：${r.error}"
                else "发给电脑了（${r.messages} 条消息、${r.files} 个附件），" +
                    "存在电脑的 ${r.folder}" +
                    if (r.skipped.isEmpty()) "" else "；没发的：${r.skipped.joinToString("、")}",
            )
        } finally {
            // Runs even on failure or cancellation, so the conversation can be sent again.
            sendingToComputer.remove(c.id)
        }
    }
}
