/*
 * Asks an earlier snapshot which files under the roots differ from it and returns that list.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.Snapshot

import java.io.File

/** 收集阶段：取一批的改动列表。 */
class CollectChangesLoader(
    private val snap: Snapshot,
    private val roots: List<File>,
) {
    fun load(): List<Snapshot.Change> = snap.changes(roots)
}
