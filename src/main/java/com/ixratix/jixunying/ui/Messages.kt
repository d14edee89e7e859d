/*
 * Renders chat messages: the user's bubbles, the AI's replies with their thinking, tool steps,
 * stances and actions, and the attachment strip both of them use. AiMessage gets the body and the
 * thinking text from splitThink, shows status-dependent progress or error text, and sends its
 * actions to the controller as commands. Attachments splits a message's files into images, which
 * open in ImageViewer through an index into the filtered list, and document-kind files, shown as
 * video, audio or file rows. StepRow loads a tool step's full text only when expanded and sends
 * approval decisions back as ChatDecide commands.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.AppState
import com.ixratix.jixunying.model.Attachment
import com.ixratix.jixunying.model.AttachmentKind
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.JixunWrite
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.MsgStatus
import com.ixratix.jixunying.model.ToolStep
import kotlinx.coroutines.launch

/** 回复里点开的一条立场：哪个议题、选了哪项、理由。 */
data class ParsedStance(val topicId: String, val option: String, val why: String)

/** 用户发的一条：靠右的气泡，附件在上。 */
@Composable
fun UserMessage(ctl: AppController, state: AppState, msg: Message) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
        // Quoted attachments are shown together with the message's own attachments, above the
        // bubble.
        Attachments(ctl, msg.attachments + msg.quoted)
        if (msg.content.isNotBlank()) SelectionContainer {
            Text(
                msg.content,
                Modifier.widthIn(max = 560.dp).clip(RoundedCornerShape(16.dp)).background(Ext.c.userBubble)
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                color = Ext.c.onUserBubble, style = MaterialTheme.typography.bodyLarge,
            )
        }
        Text(formatTime(msg.createdAt), color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 3.dp))
    }
}

/** AI 的一条：谁答的、思考、工具步骤、正文、附件、立场和几个小动作。 */
@Composable
fun AiMessage(
    ctl: AppController,
    state: AppState,
    msg: Message,
    stances: List<JixunWrite>,
    onStance: (ParsedStance) -> Unit,
    bothMemories: Boolean,
) {
    // Recomputed only when the content changes, which happens on each streaming update.
    val (body, think) = remember(msg.content) { splitThink(msg.content) }
    // The message's own reasoning field wins; thinking text split from the content is only a
    // fallback.
    val reasoning = msg.reasoning.ifBlank { think }
    // Collapsed by default, and remembered per message id.
    var showThink by remember(msg.id) { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val who = state.member(msg.senderId)?.name ?: "AI"
        Text("$who · ${formatTime(msg.createdAt)}", color = Ext.c.subtle, style = MaterialTheme.typography.labelMedium)
        if (reasoning.isNotBlank()) {
            Text(if (showThink) "收起思考过程" else "看看思考过程", color = Ext.c.subtle, style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable { showThink = !showThink }.padding(2.dp))
            if (showThink) Text(reasoning, color = Ext.c.subtle, style = MaterialTheme.typography.bodySmall)
        }
        msg.tools.forEach { StepRow(ctl, msg, it) }
        when {
            // Once body text exists it replaces the spinner; with a blank body and a status other
            // than pending or streaming, nothing is drawn here.
            body.isNotBlank() -> MarkdownText(body, sources = msg.sources)
            msg.status == MsgStatus.PENDING || msg.status == MsgStatus.STREAMING -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                Text("  正在想…", color = Ext.c.subtle, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // An error with no message falls back to a generic line.
        if (msg.status == MsgStatus.ERROR) Text(msg.error.ifBlank { "没答出来" }, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        if (msg.status == MsgStatus.STOPPED) Text("已停下", color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
        Attachments(ctl, msg.attachments)
        // Each stance pill passes its topic, option and reason to onStance when tapped.
        if (stances.isNotEmpty()) FlowRowCompat {
            stances.forEach { w ->
                Pill("立场：${w.option}", MaterialTheme.colorScheme.primary) { onStance(ParsedStance(w.topicId, w.option, w.why)) }
            }
        }
        // Actions appear only in the final states (done, error, stopped); reading aloud and
        // copying also need a non-blank body.
        if (msg.status == MsgStatus.DONE || msg.status == MsgStatus.ERROR || msg.status == MsgStatus.STOPPED) Row(Modifier.guideTarget("chat-bar")) {
            if (body.isNotBlank()) {
                TextButton({ ctl.speech.toggle(msg.id, body) }) { Text(if (ctl.speech.isReading(msg.id)) "停止朗读" else "朗读") }
                TextButton({ clipboard.setText(AnnotatedString(body)); ctl.toast("已复制") }) { Text("复制") }
            }
            // Both commands carry fromPhone, so a reply requested under remote control is marked
            // as coming from the phone.
            TextButton({ ctl.run(Command.Regenerate(msg.conversationId, msg.id, fromPhone = ctl.remoteMode)) }) { Text("重新回答") }
            TextButton({ ctl.run(Command.AnswerAgain(msg.conversationId, msg.id, fromPhone = ctl.remoteMode)) }) { Text("再答") }
        }
    }
}

/** 消息里的附件：图片缩略图（点开大图）、视频卡片、音频条、文件框（可另存）。 */
@Composable
private fun Attachments(ctl: AppController, list: List<Attachment>) {
    if (list.isEmpty()) return
    // Every non-DOCUMENT kind goes into this list, and viewer indices point into it, so a tapped
    // index matches the pager page.
    val images = list.filter { it.kind != AttachmentKind.DOCUMENT }
    // Null means the viewer is closed.
    var viewing by remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    FlowRowCompat {
        images.forEachIndexed { i, a ->
            val bmp = rememberImage(ctl, a.id)
            Column(
                Modifier.size(120.dp).clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { viewing = i },
            ) { if (bmp != null) Image(bmp, a.name, Modifier.size(120.dp), contentScale = ContentScale.Crop) }
        }
        // Document-kind attachments are checked as video first, then audio, and the rest become
        // file rows.
        list.filter { it.kind == AttachmentKind.DOCUMENT }.forEach { a ->
            when {
                a.isVideo -> VideoCard(ctl, a)
                a.isAudio -> AudioChip(ctl, a)
                else -> Row(verticalAlignment = Alignment.CenterVertically) {
                    DocChip(a)
                    IconButton({ scope.launch { saveAttachment(ctl, a, ctl.platform) } }, Modifier.size(30.dp), content = DownloadIcon)
                    // 引用：带到下一条要发的消息里。
                    TextButton({ ctl.stagedAttachments = ctl.stagedAttachments + a }) { Text("引用") }
                }
            }
        }
    }
    // Opens at the tapped image; closing sets the index back to null.
    viewing?.let { ImageViewer(ctl, images, it) { viewing = null } }
}

/** 一个工具步骤：一行摘要，点开看完整输入/输出；在等批准的带三个按钮。 */
@Composable
private fun StepRow(ctl: AppController, msg: Message, t: ToolStep) {
    if (t.kind == "todo") { TodoCard(t.output.ifBlank { t.input }); return }
    var open by remember(t.id) { mutableStateOf(false) }
    // Given the expanded flag; the full text below comes from the returned step, not from t, and
    // note reports how loading went.
    val (step, note) = rememberFullStep(ctl, msg.conversationId, msg.id, t, open)
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).border(1.dp, Ext.c.border, RoundedCornerShape(10.dp))
            .clickable { open = !open }.padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        // The summary shows a ✗ mark for failed steps, then the kind and the first line of input,
        // e.g. kind "read" with input "a.txt\nmore" gives "read · a.txt".
        Text((if (t.ok) "" else "✗ ") + t.kind + " · " + t.input.lineSequence().firstOrNull().orEmpty(), color = Ext.c.subtle,
            style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (open) {
            StepLoadNote(note)
            SelectionContainer {
                // Input, output and note are joined with blank lines, and blank parts are skipped.
                Text(step.input + (if (step.output.isNotBlank()) "\n\n" + step.output else "") + (if (step.note.isNotBlank()) "\n\n" + step.note else ""),
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
            }
        }
        // Shown only while the step waits for approval; each DecideKind gets one button and sends
        // its lowercased name, e.g. WIDEN sends "widen".
        if (t.approval == "waiting") Row {
            DecideKind.entries.forEach { k ->
                TextButton({ ctl.run(Command.ChatDecide(msg.conversationId, t.id, k.name.lowercase())) }) {
                    Text(when (k) { DecideKind.ALLOW -> "允许这一次"; DecideKind.WIDEN -> "这个文件夹都允许"; DecideKind.DENY -> "不行" })
                }
            }
        }
    }
}
