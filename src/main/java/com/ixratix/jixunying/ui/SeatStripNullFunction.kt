package com.ixratix.jixunying.ui

/**
 * Ignores its argument and always returns null.
 */
internal object SeatStripNullFunction : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
