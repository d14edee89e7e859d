/*
 * A ledger kept as a coroutine context element that builds up per-path file changes over one turn
 * and renders them as readable text. add and addBig update entries and summary reads them, each
 * under the instance lock. The LinkedHashMap keeps paths in first-seen order.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.FileChange
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * 一回合内“程序记的改动” —— 挂在协程上下文里的账本。
 *
 * 按路径累计增删行数，[summary] 把它写成一段叙述文字，而不是 JSON。
 */
class RoleChanges : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<RoleChanges>

    /**
     * created is set by the first change to a path, while added, removed and deleted change as
     * later changes arrive.
     */
    private class Entry(var added: Int, var removed: Int, val created: Boolean, var deleted: Boolean, var big: Boolean)

    private val files = LinkedHashMap<String, Entry>()

    @Synchronized
    fun add(change: FileChange, deleted: Boolean = false) {
        val e = files[change.path]
        if (e == null) {
            files[change.path] = Entry(change.added, change.removed, change.created, deleted, big = false)
        } else {
            // 同一路径累计行数，删除状态以最后一次为准
            e.added += change.added; e.removed += change.removed; e.deleted = deleted
        }
    }

    /** 大文件：没有增删行，只记路径并标成大文件。 */
    @Synchronized
    fun addBig(path: String) {
        // If the path already has an entry, its counts stay but it is marked big. In summary, big
        // wins over deleted and created.
        val e = files[path] ?: Entry(0, 0, created = false, deleted = false, big = true).also { files[path] = it }
        e.big = true
    }

    /** 账本为空时也给出一句说明。 */
    @Synchronized
    fun summary(): String {
        if (files.isEmpty()) return "\n\n【程序记的改动】这张单子没有改文件。"
        val added = files.values.sumOf { it.added }
        val removed = files.values.sumOf { it.removed }
        val sb = StringBuilder()
        // Totals count every entry. Example: entries at +3 −1 and +5 −0 give +8 −1.
        sb.append("\n\n【程序记的改动】改了 ${files.size} 个文件，+$added −$removed：")
        files.forEach { (path, e) ->
            sb.append("\n- ").append(path)
            when {
                e.big -> sb.append("（大文件，没有行数）")
                e.deleted -> sb.append("（删掉了）")
                // A created entry shows only its added count.
                e.created -> sb.append("（新建）+").append(e.added)
                else -> sb.append(" +").append(e.added).append(" −").append(e.removed)
            }
        }
        sb.append("\n用户在界面上能逐个看差异、拒绝；要看具体改了什么就读这些文件或者跑 git diff。")
        return sb.toString()
    }
}
