/*
 * Turns a per-conversation content-type function into an index-based one by applying it to
 * items[index].
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.Conversation

class ConversationItemsContentType(
    private val contentType: (Conversation) -> Any?,
    private val items: List<Conversation>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
