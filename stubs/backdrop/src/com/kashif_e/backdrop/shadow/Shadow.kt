// Stand-in for the backdrop library's shadow types (com.kashif_e.backdrop.shadow), not served by the registry:
// the drop shadow and inner shadow that drawBackdrop paints around and inside a glass surface.
package com.kashif_e.backdrop.shadow

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

data class Shadow(
    val radius: Dp = 24.dp,
    val offset: DpOffset = DpOffset(0.dp, 4.dp),
    val color: Color = Color.Black.copy(alpha = 0.1f),
    val alpha: Float = 1f,
)

data class InnerShadow(
    val radius: Dp = 24.dp,
    val offset: DpOffset = DpOffset(0.dp, radius / 2),
    val color: Color = Color.Black.copy(alpha = 0.15f),
    val alpha: Float = 1f,
)
