package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Message

internal class ExportChannelMessageComparator<T> : Comparator<Message> {
    /**
     * Ascending createdAt, so the oldest message comes first.
     */
    override fun compare(a: Message, b: Message): Int =
        a.createdAt.compareTo(b.createdAt)
}
