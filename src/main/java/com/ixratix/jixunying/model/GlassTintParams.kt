/*
 * Holds serializable tint settings, off by default, with ARGB color and separate alpha.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

@Serializable
data class GlassTintParams(
    val enabled: Boolean = false,
    val colorArgb: Long = 0xFF0088FF,
    val alpha: Float = 0.75f
)
