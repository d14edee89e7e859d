/*
 * A content-type function that gives null for every item.
 */
package com.ixratix.jixunying.ui

object MessageListNullContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
