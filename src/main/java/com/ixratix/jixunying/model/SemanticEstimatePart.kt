/*
 * Holds a serializable estimate with character, chunk and token counts and an optional cost.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any of these fields is missing.
 */
@Serializable
data class SemanticEstimatePart(
    val chars: Int = 0,
    val chunks: Int = 0,
    val tokens: Long = 0L,
    // cost 可能为 null
    val cost: Double? = null,
)
