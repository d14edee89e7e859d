/*
 * Turns an item-to-content-type function into an index lookup over the list.
 */
package com.ixratix.jixunying.ui

class MessageListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
