/*
 * Orders conversations newest first, by comparing updatedAt with the arguments swapped so larger
 * values sort earlier.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Conversation

class UpdatedAtDescending : Comparator<Conversation> {
    override fun compare(a: Conversation, b: Conversation): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
