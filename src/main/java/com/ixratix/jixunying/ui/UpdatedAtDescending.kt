/*
 * Orders conversations newest first, because passing b before a to compareValues reverses the
 * natural order of updatedAt.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.Conversation

/** 按 updatedAt 倒序：最近更新的会话排在前面 */
class UpdatedAtDescending : Comparator<Conversation> {
    override fun compare(a: Conversation, b: Conversation): Int {
        return compareValues(b.updatedAt, a.updatedAt)
    }
}
