/*
 * Takes a Snapshot of the given roots through Snapshot.take.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.Snapshot

import java.io.File

private suspend fun takeSnapshot(roots: List<File>): Snapshot = Snapshot.take(roots)
