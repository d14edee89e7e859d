package com.ixratix.jixunying.client

import com.ixratix.jixunying.model.CommandResult
import kotlinx.coroutines.CompletableDeferred

/**
 * Awaits the deferred command result of a streaming call in [RemoteBackend.callStreaming].
 */
internal class AwaitReply(private val deferred: CompletableDeferred<CommandResult>) {
    /**
     * Suspends until the deferred completes; an exceptional completion is rethrown here.
     */
    suspend fun invoke(): CommandResult = deferred.await()
}
