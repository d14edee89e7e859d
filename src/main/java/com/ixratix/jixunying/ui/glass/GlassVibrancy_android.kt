/*
 * Wraps the backdrop library's vibrancy and lens effects as internal extensions on its effect
 * scope, alongside this platform's rendering capability flags.
 */
package com.ixratix.jixunying.ui.glass

import com.kyant.backdrop.BackdropEffectScope
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy

// 本平台的渲染能力开关
val ambientHighlightWorks: Boolean = true
val wallpaperStill: Boolean = false

// 给玻璃效果叠加鲜艳度增强
internal fun BackdropEffectScope.glassVibrancy() {
    vibrancy()
}

// 透镜折射（边缘折射高度、折射量，可选景深与色散）
internal fun BackdropEffectScope.glassLens(
    refractionHeight: Float,
    refractionAmount: Float,
    depthEffect: Boolean,
    chromaticAberration: Boolean,
) {
    // All four arguments pass to the library's lens effect unchanged and in the same order.
    lens(refractionHeight, refractionAmount, depthEffect, chromaticAberration)
}
