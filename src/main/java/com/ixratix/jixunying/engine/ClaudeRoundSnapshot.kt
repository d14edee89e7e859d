/*
 * Captures the state of the given roots so that later changes can be compared against it.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.Snapshot

import java.io.File

/** Claude 轮：取改动前的快照。 */
class ClaudeRoundSnapshot(private val roots: List<File>) {
    fun run(): Snapshot = Snapshot.take(roots)
}
