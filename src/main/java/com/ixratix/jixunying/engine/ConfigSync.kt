/*
 * Merges two peers' configurations by last-writer-wins, with no IO. Tombstones are unioned and
 * expired first. Providers and members are then reconciled through pick, and an item is dropped if
 * its tombstone is not older than the item's update.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.MemoryTombstone
import com.ixratix.jixunying.model.PeerConfig
import com.ixratix.jixunying.model.ProviderConfig

/** 配置 LWW 合并 + 删除墓碑。纯函数，无 IO，可测试。*/
object ConfigSync {

    private const val DEL_TTL_MS = 90L * 24 * 3600 * 1000

    /**
     * For each id, keeps the tombstone with the latest deletedAt. Tombstones at least DEL_TTL_MS
     * old are discarded, so they no longer suppress anything.
     */
    private fun tombs(a: List<MemoryTombstone>, b: List<MemoryTombstone>, now: Long): List<MemoryTombstone> =
        (a + b).groupBy { it.id }.map { (_, v) -> v.maxBy { it.deletedAt } }
            .filter { now - it.deletedAt < DEL_TTL_MS }.sortedBy { it.id }

    private fun <T> pick(a: List<T>, b: List<T>, id: (T) -> String, at: (T) -> Long, preferB: Boolean,
                         tie: (T, T) -> T): List<T> {
        val m = LinkedHashMap<String, T>()
        a.forEach { m[id(it)] = it }
        // A newer updatedAt wins. On a tie, preferB takes b's item; otherwise tie receives a's
        // item first. Ids found only in b are appended after a's order.
        b.forEach { x -> val y = m[id(x)]; m[id(x)] = when {
            y == null || at(x) > at(y) -> x
            at(x) < at(y) -> y
            else -> if (preferB) x else tie(y, x)
        } }
        return m.values.toList()
    }

    fun merge(a: PeerConfig, b: PeerConfig, preferB: Boolean = false, now: Long = System.currentTimeMillis()): PeerConfig {
        val dels = tombs(a.deleted, b.deleted, now)
        val dm = dels.associate { it.id to it.deletedAt }
        // An item survives only if it was updated strictly after its deletion: deletedAt 100 with
        // updatedAt 100 removes it.
        fun alive(id: String, upd: Long) = dm[id]?.let { it < upd } ?: true
        val prov = pick(a.providers, b.providers, { it.id }, { it.updatedAt }, preferB) { x, y -> if (x.apiKey.isBlank() && y.apiKey.isNotBlank()) y else x }
            .filter { alive(it.id, it.updatedAt) }
        val memb = pick(a.members, b.members, { it.id }, { it.updatedAt }, preferB) { x, _ -> x }
            .filter { alive(it.id, it.updatedAt) }
        val cdel = tombs(a.convDeleted, b.convDeleted, now)
        return PeerConfig(prov, memb, dels, cdel)
    }
}
