/*
 * Serializable settings: an enabled flag, folder list and Weixin toggle, each defaulted.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

@Serializable
data class DocSettings(
    val enabled: Boolean = true,
    val folders: List<String> = emptyList(),
    val includeWeixin: Boolean = false,
)
