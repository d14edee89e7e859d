/*
 * Stores the change's earlier bytes in the backup under the given step id, so the content from
 * before the change is kept.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.CodeBackup
import com.ixratix.jixunying.engine.code.Snapshot

/** 收集阶段：备份改动前的内容。 */
class CollectChangesBackup(
    private val backup: CodeBackup,
    private val stepId: String,
    private val change: Snapshot.Change,
) {
    fun run() { backup.saveBytes(stepId, change.before) }
}
