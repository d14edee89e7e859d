/*
 * Orders messages by ascending createdAt, so a sort with it puts smaller values first.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Message

internal class CreatedAtComparator : Comparator<Message> {
    override fun compare(x: Message, y: Message): Int = x.createdAt.compareTo(y.createdAt)
}
