package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * A named preset; stored data without params decodes to an empty map.
 */
@Serializable
data class GlassPreset(
    val id: String,
    val name: String,
    /** Element key -> full param snapshot for that element */
    val params: Map<String, GlassParams> = emptyMap(),
)
