/*
 * Settings record, by default enabled with web search and no member IDs.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * Any field may be absent when decoding, since each has a default.
 */
@Serializable
data class WeixinSettings(
    val enabled: Boolean = true,
    val memberIds: List<String> = emptyList(),
    val webSearch: Boolean = true
)
