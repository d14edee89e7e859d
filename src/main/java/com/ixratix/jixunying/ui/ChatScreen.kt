/*
 * Builds the chat screen for one conversation from the current backend's store, which is the
 * computer's store in remote mode. ChatScreen reads the conversation and its messages, asks for a
 * load when none are cached, and stacks the header, the optional find and context bars, background
 * notices, the reversed MessageList and the Composer. The composer keeps draft text, pending
 * uploads and the draw and video switches per conversation id. composerSend turns them into one
 * SendMessage command and then clears them. Menu actions, folder edits and renames all go through
 * AppController.run as UpdateConversation or ChatSetGranted commands.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.AppState
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.GlassTarget
import com.ixratix.jixunying.model.JixunWrite
import com.ixratix.jixunying.model.LocalModel
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.MsgStatus
import com.ixratix.jixunying.model.ReplyMode
import com.ixratix.jixunying.ui.glass.LocalGlass
import com.ixratix.jixunying.ui.glass.glass
import kotlinx.coroutines.launch

/** 一个聊天对话：顶栏、查找条、上下文用量、后台命令、消息列表和输入框。 */
@Composable
fun ChatScreen(c: AppController, convId: String, wide: Boolean, onMenu: () -> Unit) {
    // Both flows come from c.backend, so in remote mode this screen shows the computer's data, not
    // hub.local's.
    val st by c.backend.store.state.collectAsState()
    val all by c.backend.store.messages.collectAsState()
    // If the conversation is not in state, nothing is drawn and none of the effects below start.
    val conv = st.conversation(convId) ?: return
    val msgs = all[convId].orEmpty()
    val platform = LocalPlatform.current
    // Loads only when the store holds no messages for this conversation, so revisiting a cached
    // one sends no command.
    LaunchedEffect(convId) { if (!c.backend.store.hasMessages(convId)) c.backend.call(Command.LoadMessages(convId)) }
    // 自动朗读：新答完的回复排进朗读队列；离开对话就停。
    LaunchedEffect(convId, msgs) { c.speech.onMessages(convId, msgs, st.settings.speech.autoRead) }
    DisposableEffect(convId) { SpeechDisposable(c) }
    LaunchedEffect(c.debugDialog) { speakLatestReply(c, c.backend) }
    // These toggles are keyed on convId, so they reset when the conversation changes; the debug
    // route can open the folders or context panel at start.
    var showFolders by remember(convId) { mutableStateOf(c.debug("folders")) }
    var showContext by remember(convId) { mutableStateOf(c.debug("context")) }
    var renaming by remember(convId) { mutableStateOf(false) }
    // The shortcut handler is given platform.isDesktop && wide, so narrow or non-desktop layouts
    // pass false.
    Column(
        Modifier.fillMaxSize().onPreviewKeyEvent(KeyShortcutHandler(platform.isDesktop && wide, c, platform)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)
            .glass(glassShape(GlassTarget.BAR, RectangleShape), GlassTarget.BAR, MaterialTheme.colorScheme.surface.copy(alpha = 0f)), verticalAlignment = Alignment.CenterVertically) {
            if (!wide) IconButton(onMenu, content = MenuIcon)
            Column(Modifier.weight(1f).padding(start = 8.dp).clickable { renaming = true }) {
                Text(conv.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(conv.memberIds.mapNotNull { st.member(it)?.name }.joinToString("、"), color = Ext.c.subtle,
                    style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton({ c.findOpen = true }, content = SearchIcon)
            Box {
                var menu by remember { mutableStateOf(false) }
                IconButton({ menu = true }) { Icon(Icons.Rounded.MoreVert, "更多") }
                DropdownMenu(menu, { menu = false }) {
                    DropdownMenuItem({ Text(if (showContext) "收起上下文用量" else "上下文用量") }, { menu = false; showContext = !showContext })
                    // Folder management is offered only on desktop or while driving the computer
                    // remotely.
                    if (platform.isDesktop || c.remoteMode) DropdownMenuItem({ Text("管理文件夹") }, { menu = false; showFolders = true })
                    if (conv.isGroup) {
                        // 群聊的回复方式：独立 / 接力 / 仅点名；会审另开关，开着时先于回复方式
                        ReplyMode.entries.forEach { m ->
                            DropdownMenuItem({ Text((if (conv.replyMode == m) "✓ " else "    ") + when (m) { ReplyMode.INDEPENDENT -> "独立回答"; ReplyMode.RELAY -> "接力"; ReplyMode.MENTION_ONLY -> "仅点名" }) },
                                { menu = false; c.run(Command.UpdateConversation(conv.copy(replyMode = m))) })
                        }
                        // Each choice sends a full copy of the conversation with one field
                        // changed, through run, so a failure shows as a toast.
                        DropdownMenuItem({ Text((if (conv.council) "✓ " else "    ") + "会审") }, { menu = false; c.run(Command.UpdateConversation(conv.copy(council = !conv.council))) })
                    }
                }
            }
        }
        if (c.findOpen) FindBar(c, msgs)
        if (showContext) {
            // Uses the first member id that resolves to a member. Model info is passed only when
            // that member's provider lists its model id; otherwise null.
            val member = conv.memberIds.firstNotNullOfOrNull { st.member(it) }
            val prov = member?.let { st.provider(it.providerId) }
            Box(Modifier.widthIn(max = CHAT_MAX_WIDTH).padding(horizontal = 16.dp, vertical = 4.dp)) {
                ContextBar(lastContext(msgs, conv.memberIds.toSet()), prov?.models?.firstOrNull { it.id == member.modelId }, LocalModel.isLocal(prov))
            }
        }
        BackgroundBar(c, conv)
        BgProblems(c, st)
        MessageList(c, st, conv, msgs, Modifier.weight(1f))
        Composer(c, st, conv, msgs, wide)
    }
    if (showFolders) ChatFoldersDialog(c, conv) { showFolders = false }
    if (renaming) RenameChatDialog(c, conv) { renaming = false }
}

@Composable
private fun MessageList(c: AppController, st: AppState, conv: Conversation, msgs: List<Message>, modifier: Modifier) {
    val listState = rememberLazyListState()
    // 倒着排：第 0 项是最新的，列表从底部长起。
    val items = remember(msgs) { msgs.asReversed().toList() }
    val highlight = c.focusMessageId
    // Memory markers apply only when memory is on globally and this conversation has not set its
    // mode to "off".
    val bothMemories = st.settings.memory.enabled && conv.memoryMode != "off"
    // Maps each message id to every stance entry on it in this conversation. An entry whose option
    // has no match shows its raw option value instead of the option text.
    val stanceOf = remember(st.stances, conv.id) {
        st.stances.filter { it.convId == conv.id }.flatMap { t -> t.entries.map { e -> e.messageId to JixunWrite(t.id, t.option(e.option)?.text ?: e.option, e.why) } }
            .groupBy({ it.first }, { it.second })
    }
    val row = ChatMessageItem(items, highlight, c, st, stanceOf, { c.openPage(MainPage.STANCES) }, bothMemories)
    val keyOf = MessageListItemKey({ (it as Message).id }, items)
    // 定位到要看的那条（查找、历史搜索、路由 @消息）。
    LaunchedEffect(highlight, items.size) {
        val i = items.indexOfFirst { it.id == highlight }
        // Index 0 of the LazyColumn is the spacer item, so message i sits at i + 1, and -1 (no
        // match or no highlight) does nothing. The key includes the size, so a focus set before
        // messages load still scrolls once they arrive.
        if (i >= 0) listState.animateScrollToItem(i + 1)
    }
    Box(modifier.fillMaxWidth().guideTarget("chat-msgs")) {
        LazyColumn(Modifier.fillMaxSize(), listState, reverseLayout = true, horizontalAlignment = Alignment.CenterHorizontally) {
            item(content = ItemSpacer)
            // Rows are keyed by message id, so they keep their state when new messages shift
            // positions.
            items(items.size, key = { keyOf(it)!! }, contentType = MessageListItemContentType(MessageListNullContentType, items)) { i -> row(this, i) }
        }
        if (items.isEmpty()) Text("说点什么吧", Modifier.align(Alignment.Center), color = Ext.c.subtle)
        JumpToLatest(listState, items.size, 0.dp)
    }
}

/** 在对话里找：↑ 往前一条，↓ 往后一条；找到的那条设为焦点消息。 */
@Composable
private fun FindBar(c: AppController, msgs: List<Message>) {
    var q by remember { mutableStateOf("") }
    var at by remember { mutableIntStateOf(0) }
    // Case-insensitive substring match. The list is reversed so that hit 0 is the newest message,
    // the same order as the list.
    val hits = remember(q, msgs) { if (q.isBlank()) emptyList() else msgs.filter { it.content.contains(q, ignoreCase = true) }.map { it.id }.asReversed() }
    val currentFind = hits.getOrNull(at)
    // Each time the current hit changes it is handed to focusFindMessage; MessageList scrolls
    // whenever focusMessageId changes.
    LaunchedEffect(currentFind) { focusFindMessage(currentFind, c) }
    Row(Modifier.widthIn(max = CHAT_MAX_WIDTH).fillMaxWidth().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        SearchIcon()
        // Typing resets to the first, newest hit.
        Box(Modifier.weight(1f).padding(horizontal = 6.dp)) { AppTextField(q, { q = it; at = 0 }, placeholder = "在这个对话里找") }
        Text(if (hits.isEmpty()) "没找到" else "${at + 1}/${hits.size}", color = Ext.c.subtle, style = MaterialTheme.typography.labelMedium)
        // Up steps toward older hits and wraps: with 3 hits, up from 3/3 returns to 1/3. Down from
        // 1/3 goes to 3/3 because (0 - 1 + 3) % 3 = 2.
        IconButton({ if (hits.isNotEmpty()) at = (at + 1) % hits.size }, content = ArrowUpIcon)
        IconButton({ if (hits.isNotEmpty()) at = (at - 1 + hits.size) % hits.size }, content = ArrowDownIcon)
        IconButton({ c.findOpen = false }, content = CloseSearchIcon)
    }
}

/** 输入框底色：玻璃开着时是一层薄白，否则跟卡片一样。 */
@Composable
fun composerFill(): Color =
    if (LocalGlass.current.on) Color.White.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surfaceVariant

fun composerText(text: MutableState<TextFieldValue>): TextFieldValue = text.value

fun composerSetText(text: MutableState<TextFieldValue>, v: TextFieldValue) { text.value = v }

/** 把光标前打了一半的 @名字 换成完整的 @名字 + 空格。 */
fun composerInsertMention(text: MutableState<TextFieldValue>, name: String) {
    val v = text.value
    // The selection start is clamped to the text, so a stale cursor cannot index past the end.
    val cur = v.selection.start.coerceIn(0, v.text.length)
    // Searches backwards from just before the cursor. With the cursor at 0 the start is -1,
    // nothing is found, and the text is left as it is.
    val at = v.text.lastIndexOf('@', cur - 1)
    if (at < 0) return
    // Example: "hi @Al" with the cursor at 6 finds @ at 3 and becomes "hi @Alice ", with the
    // cursor at 3 + 5 + 2 = 10, right after the space; text after the cursor is kept.
    text.value = TextFieldValue(v.text.substring(0, at) + "@" + name + " " + v.text.substring(cur), TextRange(at + name.length + 2))
}

/** 发出去：附件传完才发；发完清空输入框、待发附件和画图 / 视频开关。 */
fun composerSend(
    pending: SnapshotStateList<PendingFile>,
    ctl: AppController,
    conv: Conversation,
    text: MutableState<TextFieldValue>,
    drawMode: MutableState<Boolean>,
    videoMode: MutableState<Boolean>,
) {
    // Checked first, so nothing is sent or cleared while any upload is running, and the draft
    // stays for a later send.
    if (pending.anyUploading()) { ctl.toast("附件还在上传，传完再发"); return }
    val t = composerText(text).text.trim()
    // Only pending files that finished uploading (att not null) are sent, together with the quoted
    // attachments.
    val atts = pending.mapNotNull { it.att } + ctl.stagedAttachments
    // A blank message with no attachments does nothing and leaves the switches as they are.
    if (t.isBlank() && atts.isEmpty()) return
    // run only launches the command, so the clearing below happens at once rather than after the
    // backend answers.
    ctl.run(Command.SendMessage(conv.id, t, atts, makeVideo = videoMode.value, drawImage = drawMode.value, fromPhone = ctl.remoteMode))
    composerSetText(text, TextFieldValue(""))
    pending.clear(); ctl.stagedAttachments = emptyList()
    drawMode.value = false; videoMode.value = false
}

@Composable
private fun Composer(c: AppController, st: AppState, conv: Conversation, msgs: List<Message>, wide: Boolean) {
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    // Draft, uploads and switches are remembered per conversation id, so switching conversations
    // starts from an empty composer.
    val text = remember(conv.id) { mutableStateOf(TextFieldValue("")) }
    val pending = remember(conv.id) { mutableStateListOf<PendingFile>() }
    val drawMode = remember(conv.id) { mutableStateOf(false) }
    val videoMode = remember(conv.id) { mutableStateOf(false) }
    // 收件箱：分享进来 / 粘贴进来、指给这个对话的文件。
    val inbox by c.composerInbox
    LaunchedEffect(inbox) {
        // Returns without clearing when the inbox targets another conversation, so those files
        // wait for that conversation's composer.
        val (id, inc) = inbox ?: return@LaunchedEffect
        if (id != conv.id) return@LaunchedEffect
        // Cleared before processing, so the effect that reruns on the null value does nothing and
        // the same files are not added twice.
        c.setComposerInbox(null)
        // Raw files start uploading. Attachments that already exist are added as finished pending
        // entries.
        inc.files.forEach { startUpload(scope, c, platform, pending, it) }
        inc.attachments.forEach { pending.add(PendingFile(it.name, att = it)) }
    }
    val v = composerText(text)
    val slashQ = slashQuery(v)
    val slashAll = rememberSlashCommands(c, conv.id)
    val slashHits = if (slashQ == null) emptyList() else slashAll.filter { it.name.startsWith(slashQ, ignoreCase = true) }
    val at = atQuery(v)
    // @ file suggestions apply only when the conversation has granted folders or conv.code is set.
    val fileQuery = if (conv.grantedPaths.isNotEmpty() || conv.code != null) at else null
    val fileHits = rememberFileSuggestions(c, conv.id, fileQuery)
    // Member suggestions appear only in group chats. A name already typed in full is left out, so
    // a complete @name stops suggesting.
    val suggestions = if (at == null || !conv.isGroup) emptyList()
        else conv.memberIds.mapNotNull { st.member(it) }.filter { it.name.startsWith(at, ignoreCase = true) && it.name != at }.map { it.name to it }
    // Any pending or streaming message turns the send button into a stop button.
    val busy = msgs.any { it.status == MsgStatus.PENDING || it.status == MsgStatus.STREAMING }
    val dictation = rememberDictation(c, conv.id) { text.value = text.value.withSpoken(it) }
    val onKey = ComposerKeyHandler(platform, slashQ, slashHits, fileQuery, fileHits, suggestions, scope, c, conv, text, pending, drawMode, videoMode)
    Column(Modifier.widthIn(max = CHAT_MAX_WIDTH).fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        SlashList(slashHits) { expandSlash(it, "").let { s -> composerSetText(text, TextFieldValue(s, TextRange(s.length))) } }
        // File suggestions are hidden while member suggestions show, so only one list offers
        // completions at a time.
        FileSuggestList(if (suggestions.isEmpty()) fileHits else emptyList()) { composerSetText(text, insertAt(composerText(text), it)) }
        if (suggestions.isNotEmpty()) FlowRowCompat {
            suggestions.forEach { (n, _) -> Pill("@$n", MaterialTheme.colorScheme.primary) { composerInsertMention(text, n) } }
        }
        PendingStrip(c, pending)
        // Quoted attachments live on the controller rather than on the conversation, and each can
        // be removed here before sending.
        if (c.stagedAttachments.isNotEmpty()) FlowRowCompat {
            c.stagedAttachments.forEach { a ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("引用：${a.name}", style = MaterialTheme.typography.labelMedium, color = Ext.c.subtle)
                    IconButton({ c.stagedAttachments = c.stagedAttachments - a }, Modifier.size(24.dp), content = CloseIcon)
                }
            }
        }
        Column(Modifier.fillMaxWidth().guideTarget("chat-compose").glass(glassShape(GlassTarget.BAR, RoundedCornerShape(20.dp)), GlassTarget.BAR, composerFill()).padding(horizontal = 12.dp, vertical = 8.dp)) {
            Box(Modifier.fillMaxWidth().heightIn(min = 28.dp, max = 200.dp).padding(vertical = 4.dp)) {
                if (v.text.isEmpty()) Text(if (conv.isGroup) "发给大家，@名字 点某位来答" else "说点什么…", color = Ext.c.subtle)
                BasicTextField(
                    v, { text.value = it }, Modifier.fillMaxWidth().onPreviewKeyEvent(onKey).semantics { contentDescription = "输入框" },
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                ComposerIcon(Icons.Rounded.AttachFile, "加附件") {
                    scope.launch { platform.pickFiles(false).forEach { startUpload(scope, c, platform, pending, it) } }
                }
                // Both switches always clear the other one, so at most one of draw and video is
                // on.
                Pill("画图", if (drawMode.value) MaterialTheme.colorScheme.primary else Ext.c.subtle) { drawMode.value = !drawMode.value; videoMode.value = false }
                Pill("做视频", if (videoMode.value) MaterialTheme.colorScheme.primary else Ext.c.subtle) { videoMode.value = !videoMode.value; drawMode.value = false }
                if (st.settings.memory.enabled) {
                    // MemoryModes.of combines the conversation's own memory mode with the global
                    // default. The toggle saves the other mode into the conversation.
                    val mode = MemoryModes.of(conv.memoryMode, st.settings.memory.mode)
                    MemoryModeToggle(mode, compact = !wide) { c.run(Command.UpdateConversation(conv.copy(memoryMode = MemoryModes.other(mode)))) }
                }
                Spacer(Modifier.weight(1f))
                DictationButton(dictation, "说话输入")
                // Send is enabled by any non-blank text, pending file or quoted attachment;
                // composerSend still refuses while uploads are running.
                val canSend = v.text.isNotBlank() || pending.isNotEmpty() || c.stagedAttachments.isNotEmpty()
                val scheme = MaterialTheme.colorScheme
                // 玻璃开：发送 / 停下是液态圆按钮。
                if (LocalGlass.current.on) {
                    // In both button styles, stop sends CodeStop for this conversation id.
                    if (busy) GlassRoundButton(Icons.Rounded.Stop, "停下", true, scheme.error, scheme.onError, { c.run(Command.CodeStop(conv.id)) })
                    else GlassRoundButton(Icons.AutoMirrored.Rounded.Send, "发送", canSend, scheme.primary, scheme.onPrimary, { composerSend(pending, c, conv, text, drawMode, videoMode) })
                } else if (busy) IconButton({ c.run(Command.CodeStop(conv.id)) }) { Icon(Icons.Rounded.Stop, "停下", tint = MaterialTheme.colorScheme.error) }
                else IconButton({ composerSend(pending, c, conv, text, drawMode, videoMode) }, enabled = canSend) {
                    Icon(Icons.AutoMirrored.Rounded.Send, "发送", tint = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}

/** 存下这个对话能看的文件夹（整份替换）。 */
fun chatFoldersDialogSave(ctl: AppController, conv: Conversation, paths: List<String>) = ctl.run(Command.ChatSetGranted(conv.id, paths))

@Composable
private fun ChatFoldersDialog(c: AppController, conv: Conversation, onClose: () -> Unit) {
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    AppDialog("这个对话能看的文件夹", onClose, buttons = {
        TextButton({ scope.launch { addChatFolder(platform, conv, c) } }, content = TextButtonAddFolder)
        Button(onClose, content = ButtonTextDone)
    }) {
        Text("AI 只能读写这些文件夹里的文件；输入框里打 @ 能挑文件。", color = Ext.c.subtle, style = MaterialTheme.typography.bodySmall)
        if (conv.grantedPaths.isEmpty()) Text("还没加文件夹", Modifier.padding(top = 8.dp))
        conv.grantedPaths.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(p, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Removing sends the list without p, and the command replaces the whole granted
                // list.
                TextButton({ chatFoldersDialogSave(c, conv, conv.grantedPaths - p) }, content = TextButtonRemove)
            }
        }
    }
}

@Composable
private fun RenameChatDialog(c: AppController, conv: Conversation, onClose: () -> Unit) {
    // remember has no key, so the field starts from the title when the dialog opens and then keeps
    // the user's edits.
    var title by remember { mutableStateOf(conv.title) }
    // Saving a blank title keeps the old one, and the dialog closes without waiting for the
    // command.
    AppDialog("改对话名", onClose, buttons = {
        Button({ c.run(Command.UpdateConversation(conv.copy(title = title.trim().ifBlank { conv.title }))); onClose() }, content = ButtonSave)
    }) { AppTextField(title, { title = it }) }
}
