/*
 * Decides what desktop key presses in the chat composer do, and returns whether each one was
 * consumed. Its query strings, hit lists and mention suggestions are fixed when the handler is
 * built, so it only sees the candidates from that moment. Enter picks the first open candidate or
 * sends. Ctrl/Cmd+V with files on the clipboard passes them to the controller's inbox for this
 * conversation. Up on an empty field brings back the last message the user sent here.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.Role

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ComposerKeyHandler(
    private val platform: Platform,
    private val slashQ: String?,
    private val slashHits: List<SlashItem>,
    private val fileQuery: String?,
    private val fileHits: List<String>,
    private val suggestions: List<Pair<String, Member>>,
    private val scope: CoroutineScope,
    private val ctl: AppController,
    private val conv: Conversation,
    private val text: MutableState<TextFieldValue>,
    private val pending: SnapshotStateList<PendingFile>,
    private val drawMode: MutableState<Boolean>,
    private val videoMode: MutableState<Boolean>
) : (KeyEvent) -> Boolean {

    /**
     * Every branch needs desktop and KeyDown, so key-up events and other platforms always return
     * false and fall through to default handling.
     */
    override fun invoke(e: KeyEvent): Boolean {
        // 键盘。桌面上：回车发送，shift+回车换行。
        // 斜杠面板开着时回车 = “就是它了”，展开第一条塞进输入框，不直接发；
        // 文件候选 / @ 候选开着时回车 = 取第一条。
        if (platform.isDesktop && e.type == KeyEventType.KeyDown &&
            (e.key == Key.Enter || e.key == Key.NumPadEnter) && !e.isShiftPressed
        ) {
            when {
                // The slash expansion replaces the whole text, and the cursor is placed after it.
                slashQ != null && slashHits.isNotEmpty() ->
                    expandSlash(slashHits.first(), "").let { composerSetText(text, TextFieldValue(it, TextRange(it.length))) }
                // A file hit only applies while no mention suggestion is open; otherwise the
                // mention branch below takes the first suggestion.
                fileQuery != null && fileHits.isNotEmpty() && suggestions.isEmpty() ->
                    composerSetText(text, insertAt(composerText(text), fileHits.first()))
                suggestions.isNotEmpty() -> composerInsertMention( text, suggestions.first().first)
                else -> composerSend(pending, ctl, conv, text, drawMode, videoMode)
            }
            return true
        }
        // Ctrl/Cmd + V 粘文件：只有剪贴板里有文件时才接管，读出来放进输入框的收件箱；
        // 否则不拦，文字照常粘贴。
        if (platform.isDesktop && e.type == KeyEventType.KeyDown &&
            e.key == Key.V && (e.isCtrlPressed || e.isMetaPressed) && platform.clipboardHasFiles()
        ) {
            // The read runs later in the coroutine while true returns now, so the normal paste is
            // skipped even if the read then comes back empty.
            scope.launch {
                val files = platform.clipboardFiles()
                if (files.isEmpty()) ctl.toast("剪贴板里的东西读不出来")
                else ctl.setComposerInbox(conv.id to Incoming(files))
            }
            return true
        }
        // 桌面 ↑（输入框是空的时候）= 拿回自己在这个会话里发的最后一条消息。
        if (platform.isDesktop && e.type == KeyEventType.KeyDown &&
            e.key == Key.DirectionUp && composerText(text).text.isEmpty()
        ) {
            val last = ctl.backend.store.messages.value[conv.id]
                ?.lastOrNull { it.role == Role.USER }?.content.orEmpty()
            // With no earlier message, Up is left unhandled.
            if (last.isBlank()) return false
            composerSetText(text, TextFieldValue(last, TextRange(last.length)))
            return true
        }
        return false
    }
}
