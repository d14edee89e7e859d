package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Conversation

/** 按 updatedAt 从新到旧排。 */
private class FindChannelPartComparator<T> : Comparator<Conversation> {
    /**
     * Operands are swapped to get descending order; equal times compare as 0.
     */
    override fun compare(a: Conversation, b: Conversation): Int =
        b.updatedAt.compareTo(a.updatedAt)
}
