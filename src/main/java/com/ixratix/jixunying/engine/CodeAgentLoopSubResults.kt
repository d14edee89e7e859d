/*
 * Runs sub-task tool calls in parallel within one coroutine scope and returns each call's string
 * result keyed by its tool call id.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.CodeBackup
import com.ixratix.jixunying.model.CodeSpec
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.ProviderConfig
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** 并发执行子任务调用，按调用 id 收集结果。 */
internal suspend fun loopSubResults(
    subs: List<ToolCall>, agent: CodeAgent, convId: String, msg: Message,
    spec: CodeSpec, backup: CodeBackup, p: ProviderConfig,
    vision: Boolean
): Map<String, String> = coroutineScope {
    // Every call is started before any is awaited; if two calls share an id, only the last one's
    // deferred is kept.
    val tasks = subs.associate { t ->
        t.id to async {
            // assign_task calls go to assign; any other name is spawned.
            if (t.name == "assign_task") agent.assign(convId, msg.id, t, spec, backup)
            else agent.spawn(convId, msg.id, t, p, spec, backup, vision)
        }
    }
    // If any call fails, coroutineScope cancels its siblings and rethrows.
    tasks.mapValues { (_, d) -> d.await() }
}
