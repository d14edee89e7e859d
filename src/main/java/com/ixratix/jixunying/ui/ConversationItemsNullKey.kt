package com.ixratix.jixunying.ui

object ConversationItemsNullKey : (Any) -> Any? {
    /**
     * Always returns null, whatever item it is given.
     */
    override fun invoke(item: Any) = null
}
