/*
 * Content-type lambda for history items that returns null for every item.
 */
package com.ixratix.jixunying.ui

object HistoryItemsNullContentType : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
