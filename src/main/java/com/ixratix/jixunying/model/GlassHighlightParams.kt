/*
 * Immutable highlight settings for a glass surface; omitted arguments take the defaults below.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * With kotlinx serialization, fields missing when decoding fall back to these defaults.
 */
@Serializable
data class GlassHighlightParams(
    val enabled: Boolean = true,
    val style: HighlightStyleKind = HighlightStyleKind.Plain,
    val widthDp: Float = 0.8f,
    val blurRadiusDp: Float = 0f,
    val alpha: Float = 0.5f,
    val colorArgb: Long = 0xFFFFFFFF,
    val angleDeg: Float = 45f,
    val falloff: Float = 1f,
    val ambientIntensity: Float = 0.38f,
)
