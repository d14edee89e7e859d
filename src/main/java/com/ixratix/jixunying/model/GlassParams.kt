package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * 液体玻璃参数模型。
 */
@Serializable
data class GlassParams(
    val cornerRadiusDp: Float = 16f,
    val blurRadiusDp: Float = 0f,
    val refractionHeightDp: Float = 48f,
    val refractionAmountDp: Float = 64f,
    val depthEffect: Boolean = true,
    val chromaticAberration: Boolean = false,
    val vibrancy: Boolean = true,
    val surfaceLight: Float = 0.38f,
    val surfaceDark: Float = 0.24f,
    val highlight: GlassHighlightParams = GlassHighlightParams(),
    val shadow: GlassShadowParams = GlassShadowParams(),
    val innerShadow: GlassInnerShadowParams = GlassInnerShadowParams(),
    val tint: GlassTintParams = GlassTintParams()
)
