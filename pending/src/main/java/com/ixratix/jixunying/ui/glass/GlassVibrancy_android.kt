package com.ixratix.jixunying.ui.glass

import com.kashif_e.backdrop.BackdropEffectScope
import com.kashif_e.backdrop.effects.vibrancy

// 本平台的渲染能力开关
val ambientHighlightWorks: Boolean = true
val wallpaperStill: Boolean = false

// 给玻璃效果叠加鲜艳度增强
internal fun BackdropEffectScope.glassVibrancy() {
    // Called with no arguments, so the library's default settings apply.
    vibrancy()
}
