/*
 * Holds one conversation and both shared pick states, so a single instance can serve as a row's
 * click handler.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableState
import com.ixratix.jixunying.model.Conversation

// 多选模式下切换选中状态,否则打开会话
internal class ConversationOpen(
    private val conversation: Conversation,
    private val ctl: AppController,
    private val onNavigate: () -> Unit,
    private val pickingState: MutableState<Boolean>,
    private val pickedState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (pickingState.value) {
            val contains = pickedState.value.contains(conversation.id)
            // A fresh set is assigned each time, so the state write is observed. For example, with
            // picked {a, b}, clicking b gives {a} and clicking c gives {a, b, c}.
            pickedState.value =
                if (contains) pickedState.value - conversation.id else pickedState.value + conversation.id
        } else {
            // The controller switches conversation before the navigation callback runs.
            ctl.openConversation(conversation.id)
            onNavigate()
        }
    }
}
