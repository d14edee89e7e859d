/*
 * Holds serializable shadow settings, each field defaulted, so any field missing from decoded
 * input takes its default value.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

@Serializable
data class GlassShadowParams(
    val enabled: Boolean = true,
    val radiusDp: Float = 6.273656f,
    val offsetXDp: Float = -0.41332245f,
    val offsetYDp: Float = 4f,
    val colorArgb: Long = 0x4D000000,
    val alpha: Float = 0.64483225f
)
