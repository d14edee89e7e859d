package com.ixratix.jixunying.client

/** Runs [RemoteBackend.checkMessage] for one message of a conversation. */
internal class StartMessageCheck(
    private val backend: RemoteBackend,
    private val cid: String,
    private val mid: String,
) {
    suspend operator fun invoke() {
        // Exceptions from checkMessage propagate to whoever invokes this.
        backend.checkMessage(cid, mid)
    }
}
