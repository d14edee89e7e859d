// Stand-in for the backdrop library's highlight types (com.kashif_e.backdrop.highlight), not served by the
// registry: the bright rim that drawBackdrop strokes along a glass surface's edge.
package com.kashif_e.backdrop.highlight

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

sealed interface HighlightStyle {
    /** 均匀亮边。 */
    data object Plain : HighlightStyle
    /** 按光照角度两头亮；falloff 越大中段越暗。 */
    data class Default(val angle: Float = 45f, val falloff: Float = 1f) : HighlightStyle
    /** 环境光：上亮下淡。 */
    data class Ambient(val intensity: Float = 0.38f) : HighlightStyle
}

data class Highlight(
    val width: Dp = 0.5.dp,
    val blurRadius: Dp = width / 2,
    val alpha: Float = 1f,
    val style: HighlightStyle = HighlightStyle.Default(),
) {
    companion object {
        val Plain = Highlight(style = HighlightStyle.Plain)
        val Ambient = Highlight(style = HighlightStyle.Ambient())
    }
}
