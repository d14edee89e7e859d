/*
 * Merges two memory bundles in three passes. First, tombstones are merged by id and aged out.
 * Next, items are merged by id to their newest version and hidden when a tombstone is at least as
 * recent. Last, items whose trimmed text matches are collapsed to one, and each loser becomes a
 * fresh tombstone. Only local maps and lists are mutated; same offers a cheap equality check on
 * ids and timestamps.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.MemoryBundle
import com.ixratix.jixunying.model.MemoryItem
import com.ixratix.jixunying.model.MemoryTombstone

/**
 * AI 记忆跨设备同步的合并逻辑 —— 纯函数，无 IO。
 *
 * 关键性质：
 * - 两端按同一套规则合并，得到相同的结果；
 * - 删除状态（墓碑）也参与合并，否则刚删的项会被对端的旧数据复活。
 */
object MemorySync {

    /** 墓碑保留时长（90 天），超过即在合并时丢弃。 */
    const val KEEP_DELETED_MS: Long = 90L * 86_400_000L

    /**
     * 两包合并成一包。先合并墓碑（同 id 取最新，丢弃相对 [now] 已过期的），再按 id 合并
     * [MemoryBundle.items] 并过滤掉被墓碑覆盖的版本，最后按文本去重，被淘汰的项记为墓碑。
     */
    fun merge(a: MemoryBundle, b: MemoryBundle, now: Long = System.currentTimeMillis()): MemoryBundle {
        // Keeps only the newest tombstone per id, then drops any 90 days old or more relative to
        // now; for example, one deleted 91 days ago vanishes here. The list stays mutable because
        // dedup below adds to it.
        val mergedDeleted = (a.deleted + b.deleted)
            .groupBy { it.id }
            .map { (_, it) -> it.maxBy { tombstone -> tombstone.deletedAt } }
            .filter { tombstone -> now - tombstone.deletedAt < KEEP_DELETED_MS }
            .toMutableList()
        val deletedVersions = mergedDeleted.associate { it.id to it.deletedAt }

        val mergedById = LinkedHashMap<String, MemoryItem>()
        for (item in a.items + b.items) {
            val existingById = mergedById[item.id]
            // On equal updatedAt the larger text wins, so both sides keep the same copy.
            if (existingById == null || item.updatedAt > existingById.updatedAt ||
                (item.updatedAt == existingById.updatedAt && item.text > existingById.text)) {
                mergedById[item.id] = item
            }
        }
        // 墓碑时间不早于该项更新时间的，视为已删除。
        val alive = mergedById.values.filter { item ->
            val deletedAt = deletedVersions[item.id]
            // A tombstone at or after the item's updatedAt hides it: deleted at 100 hides an item
            // updated at 100, but an edit at 101 keeps it alive.
            deletedAt == null || deletedAt < item.updatedAt
        }
        val byContent = mutableListOf<MemoryItem>()
        val seenContent = mutableMapOf<String, Int>()
        for (item in alive) {
            // Trimmed text is the dedup key, so "note" and " note " collide; seenContent maps that
            // key to the kept item's index in byContent.
            val content = item.text.trim()
            val existingIndex = seenContent[content]
            if (existingIndex == null) {
                seenContent[content] = byContent.size
                byContent.add(item)
            } else {
                // 同文本保留更新时间较新的一项（相同时取 id 较大者），另一项记为墓碑。
                val (kept, dropped) =
                    if (compareBy<MemoryItem>({ it.updatedAt }, { it.id }).compare(item, byContent[existingIndex]) > 0) {
                        item to byContent[existingIndex]
                    } else {
                        byContent[existingIndex] to item
                    }
                byContent[existingIndex] = kept
                // Any earlier tombstone for the dropped id is replaced by one stamped at its
                // updatedAt, so by the rule above that version counts as deleted in later merges.
                mergedDeleted.removeAll { it.id == dropped.id }
                mergedDeleted.add(MemoryTombstone(dropped.id, dropped.updatedAt))
            }
        }
        // 墓碑按 id 升序，保证两端结果一致。
        return MemoryBundle(byContent, mergedDeleted.sortedBy { it.id })
    }

    /** 条目与墓碑的 id 和时间戳都相同时视为相等 —— 用作 [MemorySyncer] 跳过同步的条件。 */
    fun same(a: MemoryBundle, b: MemoryBundle): Boolean =
        a.items.associate { it.id to it.updatedAt } == b.items.associate { it.id to it.updatedAt } &&
            a.deleted.associate { it.id to it.deletedAt } == b.deleted.associate { it.id to it.deletedAt }
}
