/*
 * Serializable pairing reply whose hostName and message default to empty when absent.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

@Serializable data class PairReply(
    val ok: Boolean,
    val hostName: String = "",
    val message: String = ""
)
