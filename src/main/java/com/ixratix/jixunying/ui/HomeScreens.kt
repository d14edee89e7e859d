/*
 * Holds the screens shown before a conversation is chosen: the greeting screen with its composer,
 * the first-run welcome screen, and the dialog for files shared into the app. All of them read the
 * backend store's state flow, and their actions go through the controller, either by changing
 * fields such as sidebarTab and showNewChat or by calling backend commands. The greeting screen
 * keeps its draft, picked member ids and busy flag in MutableState objects and hands those same
 * objects to sendEmptyChat and the key handler, which updates them in place. Sending from the home
 * screen creates a chat with the picked members, opens it and then posts the message.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation
import kotlinx.coroutines.launch

/** 首页（没选对话时）：问候、挑成员、一句话直接开聊。 */
@Composable
fun EmptyChatScreen(c: AppController, wide: Boolean, onMenu: () -> Unit) {
    val st by c.backend.store.state.collectAsState()
    val platform = LocalPlatform.current
    val text = remember { mutableStateOf("") }
    // Keyed on the member count, so adding or removing a member resets the picks to the first
    // member only; with no members it starts empty.
    val picked = remember(st.members.size) { mutableStateOf(st.members.take(1).map { it.id }) }
    val busy = remember { mutableStateOf(false) }
    // Cached per profile name; it is recomputed only when the name changes.
    val (greet, line) = remember(st.profile.name) { HomeGreeting.now(st.profile.name) }
    // Spoken text is merged with the cursor placed after the last character, then only the
    // resulting string is kept, because the draft is a plain String.
    val dictation = rememberDictation(c, "home") { text.value = TextFieldValue(text.value, TextRange(text.value.length)).withSpoken(it).text }
    // Keyboard shortcuts are enabled only on desktop in the wide layout.
    Column(Modifier.fillMaxSize().onPreviewKeyEvent(KeyShortcutHandler(platform.isDesktop && wide, c, platform))) {
        if (!wide) IconButton(onMenu, Modifier.padding(8.dp), content = ComposableSingletonsHomeScreens.menuIcon)
        Column(
            Modifier.weight(1f).fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(greet, style = MaterialTheme.typography.headlineSmall)
            Text(line, color = Ext.c.subtle, style = MaterialTheme.typography.bodyMedium)
            FlowRowCompat {
                st.members.forEach { m ->
                    val on = m.id in picked.value
                    Pill(m.name, if (on) MaterialTheme.colorScheme.primary else Ext.c.subtle) {
                        // Tapping a pill toggles that member's id in or out of the picked list.
                        picked.value = if (on) picked.value - m.id else picked.value + m.id
                    }
                }
            }
            Row(
                Modifier.widthIn(max = CHAT_MAX_WIDTH).fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(composerFill())
                    .padding(start = 14.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f).heightIn(min = 24.dp, max = 160.dp)) {
                    // The placeholder sits under the field and is drawn only while the draft is
                    // empty; its wording changes once more than one member is picked.
                    if (text.value.isEmpty()) Text(if (picked.value.size > 1) "问大家点什么…" else "问点什么…", color = Ext.c.subtle)
                    BasicTextField(
                        text.value, { text.value = it },
                        Modifier.fillMaxWidth().onPreviewKeyEvent(HomeEmptyChatKeyHandler(platform, c, text, picked, busy)),
                        textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    )
                }
                DictationButton(dictation, "说话输入")
                // Mirrors sendEmptyChat's own guards so the button greys out when a send would be
                // ignored.
                IconButton({ sendEmptyChat(c, text, picked, busy) }, enabled = text.value.isNotBlank() && !busy.value) {
                    Icon(Icons.AutoMirrored.Rounded.Send, "发送", tint = MaterialTheme.colorScheme.primary)
                }
            }
            Row {
                TextButton({ c.showNewChat = true }, content = ComposableSingletonsHomeScreens.pickMembersText)
                TextButton({ c.openPage(MainPage.GUIDE) }, content = ComposableSingletonsHomeScreens.whatItDoesText)
            }
        }
    }
}

/** 首页发出第一句：用挑好的成员建对话、打开它，再把这句发出去。 */
fun sendEmptyChat(ctl: AppController, text: MutableState<String>, picked: MutableState<List<String>>, busy: MutableState<Boolean>) {
    val t = text.value.trim()
    // Blank drafts and sends made while an earlier one is still running are dropped without
    // feedback.
    if (t.isEmpty() || busy.value) return
    if (picked.value.isEmpty()) { ctl.toast("先挑一位 AI 成员"); return }
    // Set before launching so a second tap in the same frame already sees busy.
    busy.value = true
    ctl.scope.launch {
        try {
            // Returning here still runs the finally block, so busy is cleared even when no chat
            // could be created, and the draft is kept for another try.
            val id = createChat(ctl, picked.value) ?: return@launch
            ctl.sidebarTab = SidebarTab.CHAT
            ctl.openConversation(id)
            // The draft is cleared only after the chat is open; the message sent is the trimmed
            // copy t taken before launch.
            text.value = ""
            val r = ctl.backend.call(Command.SendMessage(id, t, fromPhone = ctl.remoteMode))
            // A failed send shows the backend's message, or a default prompt to retry when that
            // message is blank.
            if (!r.ok) ctl.toast(r.message.ifBlank { "没发出去，再试一次" })
        } finally { busy.value = false }
    }
}

/** 第一次打开：还没接模型服务或还没有 AI 成员时，一步步带着接上。 */
@Composable
fun WelcomeScreen(c: AppController, wide: Boolean, onMenu: () -> Unit) {
    val st by c.backend.store.state.collectAsState()
    // No provider yet means the first step is connecting one; otherwise the next step is adding a
    // member.
    val noProvider = st.providers.isEmpty()
    Column(Modifier.fillMaxSize()) {
        if (!wide) IconButton(onMenu, Modifier.padding(8.dp), content = ComposableSingletonsHomeScreens.menuIcon)
        Column(
            Modifier.weight(1f).fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("欢迎来到 AI集训营", style = MaterialTheme.typography.headlineSmall)
            Text(
                if (noProvider) "先接上一个模型服务（填网址和密钥），AI 才能答话。" else "再定义一位 AI 成员：起个名字、挑个模型，就能开聊。",
                color = Ext.c.subtle, style = MaterialTheme.typography.bodyMedium,
            )
            Button({ c.openSettings(if (noProvider) SettingsTab.PROVIDERS else SettingsTab.MEMBERS) }) {
                Text(if (noProvider) "接入模型服务" else "加一位 AI 成员")
            }
            TextButton({ c.openPage(MainPage.GUIDE) }, content = ComposableSingletonsHomeScreens.firstSeeWhatItDoesText)
        }
    }
}

/** 分享进来的文件：挑个对话放进它的输入框，或开个新对话。 */
@Composable
fun SendToDialog(c: AppController, incoming: Incoming) {
    val st by c.backend.store.state.collectAsState()
    // At most eight conversations, leaving out archived and code conversations, ordered by
    // UpdatedAtDescending.
    val recent = st.conversations.filter { !it.archived && !it.isCode }.sortedWith(UpdatedAtDescending()).take(8)
    val close = { c.incoming = null }
    // Places the shared files in the target conversation's composer inbox, then switches to the
    // chat tab and opens that conversation.
    val sendTo = { id: String -> c.setComposerInbox(id to incoming); c.sidebarTab = SidebarTab.CHAT; c.openConversation(id) }
    AppDialog("发到哪个对话？", close, buttons = { TextButton(close) { Text("取消") } }) {
        Text(incoming.names.joinToString("、"), color = Ext.c.subtle, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // A row with an empty id stands for "new conversation" and is offered only when at least
        // one member exists.
        val rows = listOfNotNull(if (st.members.isNotEmpty()) "" to "＋ 新对话" else null) + recent.map { it.id to it.title }
        rows.forEach { (id, title) ->
            Text(title, Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable {
                // Closing clears c.incoming first; sendTo captured the incoming parameter itself,
                // so the files are not lost.
                close()
                // A new conversation uses only the first member; if createChat returns null,
                // nothing further happens.
                if (id.isNotEmpty()) sendTo(id) else c.scope.launch { createChat(c, st.members.take(1).map { it.id })?.let(sendTo) }
            }.padding(horizontal = 8.dp, vertical = 10.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
