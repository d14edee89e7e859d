// Stand-in for the backdrop library's effects (com.kashif_e.backdrop.effects), not served by the registry:
// each call adds to the effect chain that drawBackdrop applies to the recorded backdrop layer.
package com.kashif_e.backdrop.effects

import com.kashif_e.backdrop.BackdropEffectScope

/** 高斯模糊，半径为像素。 */
fun BackdropEffectScope.blur(radius: Float) { blurRadius += radius.coerceAtLeast(0f) }

/** 提高饱和度，让透出来的颜色更鲜。 */
fun BackdropEffectScope.vibrancy() { saturation *= 1.5f }

/** 透镜折射：边缘 refractionHeight 像素内按 refractionAmount 放大，可加景深与色散。 */
fun BackdropEffectScope.lens(
    refractionHeight: Float,
    refractionAmount: Float,
    depthEffect: Boolean = false,
    chromaticAberration: Boolean = false,
) {
    lensHeight = refractionHeight; lensAmount = refractionAmount
    this.depthEffect = depthEffect; this.chromaticAberration = chromaticAberration
}
