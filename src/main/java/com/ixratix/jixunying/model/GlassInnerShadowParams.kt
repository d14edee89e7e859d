package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * Inner shadow parameters.
 */
@Serializable
data class GlassInnerShadowParams(
    val enabled: Boolean = false,
    val radiusDp: Float = 24f,
    val offsetXDp: Float = 0f,
    val offsetYDp: Float = 24f,
    val colorArgb: Long = 0x26000000,
    val alpha: Float = 1f,
)
