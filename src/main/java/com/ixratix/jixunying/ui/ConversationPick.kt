/*
 * Long-press handler that writes the shared pick-mode and picked-set states.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableState
import com.ixratix.jixunying.model.Conversation

// 长按进入多选模式,并只选中当前会话
internal class ConversationPick(
    private val conversation: Conversation,
    private val pickingState: MutableState<Boolean>,
    private val pickedState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        pickingState.value = true
        // Replacing the set, rather than adding to it, drops any earlier picks, so a long press
        // always restarts the selection at this one id.
        pickedState.value = setOf(conversation.id)
    }
}
