package com.ixratix.jixunying.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.AppState
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.Role

// Emits one message into the chat list. `stanceOf` maps an AI message's id to
// its stances (none if absent). `highlightId` marks the message that gets an
// outline.
internal class ChatMessageItem(
    private val items: List<Message>,
    private val highlightId: String?,
    private val ctl: AppController,
    private val state: AppState,
    private val stanceOf: Map<String, List<com.ixratix.jixunying.model.JixunWrite>>,
    private val onStance: (ParsedStance) -> Unit,
    private val bothMemories: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must be a valid index into items, or this throws.
        val msg = items[idx]
        // Width capped at CHAT_MAX_WIDTH; the highlighted message gets a
        // rounded outline in the theme's primary color.
        val wrapped = Modifier
            .widthIn(max = CHAT_MAX_WIDTH).fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .then(if (msg.id == highlightId)
                Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(12.dp))
                    .padding(6.dp)
                else Modifier)
        // Padding before the border keeps the outline inside the 16/8 dp margin. The 6 dp after it
        // keeps content off the outline.
        Box(wrapped, contentAlignment = Alignment.TopStart) {
            // Every role other than USER renders as an AI message. An id missing from stanceOf
            // gets an empty list.
            if (msg.role == Role.USER)
                UserMessage(ctl, state, msg)
            else
                AiMessage(ctl, state, msg, stanceOf[msg.id] ?: emptyList(), onStance, bothMemories)
        }
    }
}
