package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * A provider reference: its [url], plus an optional key fingerprint [keyFp]
 * and display [name].
 */
@Serializable
data class SyncProviderRef(
    val url: String,
    val keyFp: String = "",
    val name: String = ""
)
