/*
 * Maps an index to its item's key through the given function.
 */
package com.ixratix.jixunying.ui

class MessageListItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
