/*
 * Renders one row of a lazy conversation list. It takes the conversation at index i and works out
 * whether it is current, where it sits in the order list and whether it is picked. It then hands
 * these, with remembered long-press and click handlers, to ConversationRow. Pick mode and the
 * picked set are MutableState shared with those handlers, so a change made by a handler recomposes
 * the rows that read them.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixratix.jixunying.model.AppState
import com.ixratix.jixunying.model.Conversation

class ConversationItemRow(
    private val items: List<Conversation>,
    private val ctl: AppController,
    private val state: AppState,
    private val order: List<String>,
    private val onNavigate: () -> Unit,
    private val pickingState: MutableState<Boolean>,
    private val pickedState: MutableState<Set<String>>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val conversation = items[i]
        // 仅当聊天页正显示该会话(未打开设置或其他页面)时视为当前会话
        val isCurrent =
            conversation.id == ctl.currentConvId && ctl.settingsTab == null && ctl.page == null
        // indexOf is -1 when the conversation's id is absent from order.
        val indexOf = order.indexOf(conversation.id)
        val picking = pickingState.value
        val contains = pickedState.value.contains(conversation.id)
        val onLongClick = remember(conversation) { ConversationPick(conversation, pickingState, pickedState) }
        val onClick = remember(conversation, ctl, onNavigate) {
            ConversationOpen(conversation, ctl, onNavigate, pickingState, pickedState)
        }
        ConversationRow(
            ctl, state, conversation, isCurrent, indexOf, picking, contains,
            onLongClick,
            onClick
        )
    }
}
