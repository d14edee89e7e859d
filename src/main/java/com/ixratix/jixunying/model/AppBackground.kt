/*
 * Stores the app background as one serializable value: a mode plus solid-color, gradient and image
 * settings, with image tuning factors where 1 leaves the picture unchanged.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so stored data missing a key decodes to that default; colors are ARGB
 * packed in a Long, so 0xFF15151A has alpha 0xFF and is fully opaque.
 */
@Serializable
data class AppBackground(
    val mode: BgMode = BgMode.DEFAULT,
    /** 纯色：ARGB Long */
    val solidArgb: Long = 0xFF15151AL,
    /** 渐变：ARGB 颜色列表 */
    val gradientArgb: List<Long> = listOf(0xFF8B7CFFL, 0xFF3CE8D8L),
    val gradientAngle: Float = 45f,
    /** 图片：图片模式使用的图片 ID */
    val imageId: String = "",
    // —— 图片调色 ——
    val brightness: Float = 1f,   // 1=原样
    val contrast: Float = 1f,     // 1=原样
    val saturation: Float = 1f,   // 1=原样
    val blurDp: Float = 0f,
    /** 画面不透明度 */
    val alpha: Float = 1f
)
