/*
 * Holds one serializable batch of usage records with provider and member maps; defaults let absent
 * fields decode empty.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

@Serializable
data class LedgerBatch(
    val records: List<UsageRecord> = emptyList(),
    val providers: Map<String, SyncProviderRef> = emptyMap(),
    val members: Map<String, String> = emptyMap(),
    val more: Boolean = false,
    val until: Long = 0,
    val added: Int = 0,
)
