package com.ixratix.jixunying.ui

/**
 * Ignores its argument and always returns null.
 */
internal object SeatStripNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
