/*
 * Ends a round. If a snapshot was taken, it collects file changes against that snapshot. Then it
 * closes out every step id left in the open map.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.CodeBackup
import com.ixratix.jixunying.engine.code.Snapshot

import java.io.File

import kotlin.jvm.internal.Ref

internal suspend fun CodeAgent.finishRound(
    snap: Snapshot?,
    convId: String,
    msgId: String,
    roots: List<File>,
    backup: CodeBackup,
    name: String,
    stopped: Ref.BooleanRef,
    open: HashMap<String, String>,
) {
    // The last argument is true only when the round was not stopped.
    if (snap != null) collectChanges(convId, msgId, snap, roots, backup, name, !stopped.element)
    // 收尾：中途停下的进度条不能永远转 —— 给每条都标上「停下了」
    for (stepId in open.values) {
        setStep(convId, msgId, stepId) { it.copy(output = "停下了") }
    }
}
