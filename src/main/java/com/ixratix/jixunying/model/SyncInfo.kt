/*
 * Sync status snapshot; every field has a default, so kotlinx.serialization decoding tolerates
 * missing fields.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

@Serializable
data class SyncInfo(
    val running: Boolean = false,
    val lastAt: Long = 0L,
    val summary: String = "",
    val error: String = "",
    val yielding: String = "",
)
