/*
 * Renders one row of the Code sidebar from its index. It looks up the conversation's messages in
 * the shared map and decides whether the row is active. It also finds the conversation's position
 * in the full list. These go to CodeSessionRow together with a click handler that clears staged
 * attachments, opens the conversation and then runs onNavigate.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.ixratix.jixunying.model.AppState
import com.ixratix.jixunying.model.Conversation

// LazyColumn 每一条会话行
class CodeSessionSidebarItemContent(
    private val items: List<Conversation>,
    private val ctl: AppController,
    private val state: AppState,
    private val convs: List<Conversation>,
    private val onNavigate: () -> Unit,
    private val allMessagesDelegate: State<Map<String, List<com.ixratix.jixunying.model.Message>>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val c = items[idx]
        // A conversation with no entry in the map gets an empty list, so the row still renders.
        val msgs = allMessagesDelegate.value[c.id] ?: emptyList()
        // 仅当这条会话是当前会话、且没有打开设置页或其它页面时才算激活
        val active = c.id == ctl.currentConvId && ctl.settingsTab == null && ctl.page == null
        // 序号 = 该会话在全部会话列表中的位置
        val codeOnlyAuthSeq = convs.indexOf(c)
        // The click object is remembered per controller, conversation and callback, so
        // recomposition reuses it until one of these changes.
        CodeSessionRow(ctl, state, c, msgs, active, codeOnlyAuthSeq, remember(ctl, c, onNavigate) { CodeSessionSidebarClick(ctl, c, onNavigate) })
    }
}

// 点击会话行：打开该会话并导航
private class CodeSessionSidebarClick(
    private val ctl: AppController,
    private val c: Conversation,
    private val onNavigate: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        ctl.stagedAttachments = emptyList()
        ctl.openCodeConversation(c.id)
        onNavigate()
    }
}
