/*
 * Sends a LoadMessages command for conversation cid through the backend and ignores its result.
 */
package com.ixratix.jixunying.client

import com.ixratix.jixunying.model.Command

internal class LoadMessagesCall(
    private val backend: RemoteBackend,
    private val cid: String,
) {
    suspend operator fun invoke() {
        backend.call(Command.LoadMessages(cid))
    }
}
