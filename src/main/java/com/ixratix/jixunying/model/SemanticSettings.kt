/*
 * Serializable settings with history and docs switches (both off by default), plus provider id and
 * model strings.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

@Serializable
data class SemanticSettings(
    val historyOn: Boolean = false,
    val docsOn: Boolean = false,
    val providerId: String = "",
    val model: String = "",
)
