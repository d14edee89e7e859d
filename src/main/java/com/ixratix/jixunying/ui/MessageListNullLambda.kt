package com.ixratix.jixunying.ui

object MessageListNullLambda : (Any?) -> Void? {
    /**
     * Returns null for every item, since Void? admits no other value.
     */
    override fun invoke(p1: Any?): Void? = null
}
