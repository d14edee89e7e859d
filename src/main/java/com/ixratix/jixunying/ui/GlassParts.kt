/*
 * Shared building blocks that let screens switch between a glass look and plain Material 3 parts.
 * Every component reads the glass state from LocalGlass and chooses a branch on each composition.
 * Most take the glass branch only when glass is on and a backdrop exists, but the fill and shape
 * helpers check only the on flag. The remaining modifiers add press and entrance motion driven by
 * animation state.
 */
package com.ixratix.jixunying.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.GlassTarget
import com.ixratix.jixunying.ui.glass.LiquidButton
import com.ixratix.jixunying.ui.glass.LiquidToggle
import com.ixratix.jixunying.ui.glass.LocalGlass
import com.ixratix.jixunying.ui.glass.Springs
import com.ixratix.jixunying.ui.glass.glass
import com.ixratix.jixunying.ui.glass.glassRadius
import com.ixratix.jixunying.ui.glass.wallpaperStill
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 液态“面板/卡片”容器：玻璃开且有 backdrop → glass 质感；否则与 Surface 完全等价。
 * 玻璃开时，画刷与默认边框色相同的 border 不再绘制。
 */
@Composable
fun GlassSurface(
    shape: Shape, modifier: Modifier = Modifier, target: GlassTarget? = GlassTarget.BAR,
    color: Color = MaterialTheme.colorScheme.surface, border: BorderStroke? = null,
    shadowElevation: Dp = 0.dp, tonalElevation: Dp = 0.dp, content: @Composable () -> Unit
) {
    val g = LocalGlass.current
    // Both conditions must hold for glass; a missing backdrop alone falls back to the plain
    // Surface.
    if (!g.on || g.backdrop == null) {
        Surface(
            modifier = modifier, shape = shape, color = color,
            tonalElevation = tonalElevation, shadowElevation = shadowElevation,
            border = border, content = content
        )
    } else {
        // The border is drawn only when one is given and its brush differs from a solid brush of
        // Ext.c.border.
        val withBorder = border != null && border.brush != SolidColor(Ext.c.border)
        // The glass layer is drawn first, then any border on top, then the clip so children are
        // cut to the shape. A null target falls back to BAR.
        Box(
            modifier = modifier
                .glass(shape = shape, target = target ?: GlassTarget.BAR, fallback = color)
                .then(if (withBorder) Modifier.border(border!!, shape) else Modifier)
                .clip(shape),
            contentAlignment = Alignment.TopStart
        ) {
            // Box, unlike Surface, sets no content color, so onSurface is provided here for text
            // and icons.
            CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface) { content() }
        }
    }
}

/** 行内芯片“描边圆角”外观：玻璃开用淡色底，玻璃关画 1dp 描边——两种装饰不叠加。 */
@Composable
fun Modifier.chipOutline(shape: Shape): Modifier {
    val g = LocalGlass.current
    // Only one decoration applies: a 6% alpha onSurface fill with glass, or a 1dp outline without
    // it.
    return if (g.on && g.backdrop != null)
        background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f), shape)
    else border(1.dp, Ext.c.border, shape)
}

/**
 * 圆形操作按钮。玻璃开且有 backdrop → LiquidButton 液态按钮；否则为填充圆片。
 * 禁用时图标使用 subtle 色。
 */
@Composable
fun GlassRoundButton(
    icon: ImageVector, desc: String, enabled: Boolean, color: Color, onColor: Color,
    onClick: () -> Unit, size: Dp = 36.dp, iconSize: Dp = 19.dp
) {
    val g = LocalGlass.current
    // Disabled buttons use this container color, full strength when flat and at 55% alpha under
    // glass.
    val inert = MaterialTheme.colorScheme.surfaceContainerHighest
    // The icon tint follows enabled, not the glass state, so both branches dim the icon the same
    // way.
    val tint = if (enabled) onColor else Ext.c.subtle
    if (!g.on || g.backdrop == null) {
        // In the flat branch, the click handler is attached with enabled, so a disabled button
        // does not react to taps.
        Box(
            Modifier.size(size).clip(CircleShape)
                .background(if (enabled) color else inert)
                .clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, desc, Modifier.size(iconSize), tint = tint)
        }
    } else {
        // When enabled, the button gets color as tint and no surface color. When disabled, the
        // roles swap: tint is Unspecified and the surface is the faded inert color.
        LiquidButton(
            onClick = onClick, backdrop = g.backdrop, modifier = Modifier.size(size),
            enabled = enabled, shape = CircleShape,
            tint = if (enabled) color else Color.Unspecified,
            surfaceColor = if (enabled) Color.Unspecified else inert.copy(alpha = 0.55f)
        ) { Icon(icon, desc, Modifier.size(iconSize), tint = tint) }
    }
}

/**
 * 开关部件：玻璃开且有 backdrop → 液态开关 LiquidToggle；否则 → M3 Switch。
 */
@Composable
fun AppSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, enabled: Boolean = true) {
    val g = LocalGlass.current
    if (!g.on || g.backdrop == null) {
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    } else {
        // rememberUpdatedState 让 liquidState 每次读取都拿到最新的 checked
        val liveChecked = rememberUpdatedState(checked)
        // The lambda reads the state holder rather than a captured value, so any later call sees
        // the newest checked flag.
        LiquidToggle(
            checked = { liveChecked.value },
            onCheckedChange = onCheckedChange,
            backdrop = g.backdrop,
            modifier = Modifier.size(52.dp, 32.dp),
            enabled = enabled
        )
    }
}

/** 选中态填充：玻璃关 → sidebarSelected 原色；玻璃开 → 白色高光（暗 0.09 / 亮 0.62） */
@Composable fun selectedFill(): Color {
    val g = LocalGlass.current
    // Only the on flag is checked here, so a missing backdrop still gets the white highlight.
    return if (!g.on) Ext.c.sidebarSelected
    else Color.White.copy(alpha = if (g.dark) 0.09f else 0.62f)
}

/** 卡片/分组填充：玻璃开 → surface 半透明（暗 0.45 / 亮 0.7） */
@Composable fun cardFill(): Color {
    val g = LocalGlass.current
    // For example, in light mode with glass on, the surface color is kept at 70% alpha.
    return if (!g.on) MaterialTheme.colorScheme.surface
    else MaterialTheme.colorScheme.surface.copy(alpha = if (g.dark) 0.45f else 0.7f)
}

/**
 * 按压回弹：按下时缩放到 pressedScale，松开后以 Springs.press() 弹簧回到原大小。
 */
@Composable
fun Modifier.springPress(source: MutableInteractionSource, pressedScale: Float = 0.95f): Modifier {
    val pressed by source.collectIsPressedAsState()
    // With the default 0.95, a press shrinks the element by 5% and release springs back to 1.
    val scale by animateFloatAsState(
        if (pressed) pressedScale else 1f,
        Springs.press()
    )
    // The layer scales around its center and leaves the layout size unchanged.
    return graphicsLayer { scaleX = scale; scaleY = scale }
}

/** 入场阶梯浮现：前 7 项依次延后 35ms 淡入+上浮进入；壁纸冰冻时跳过。 */
@Composable
fun Modifier.entrance(index: Int): Modifier {
    // Returning early means no animation state is created and content shows at full opacity in
    // place.
    if (wallpaperStill) return this   // 冰冻：进入动画关闭
    val density = LocalDensity.current
    // The distance is converted to pixels once; at density 2.0 it is 32px.
    val offsetPx = with(density) { 16.dp.toPx() }  // 入场上浮距离
    // 持有 Animatable 实例跨重组存活
    val alpha = remember { Animatable(0f) }
    val offset = remember { Animatable(offsetPx) }
    // The effect is keyed on Unit, so it runs once when the element enters composition and ignores
    // later index changes.
    LaunchedEffect(Unit) {
        // The delay is capped at six steps. Index 3 waits 105ms, index 10 waits 210ms, and a
        // negative index waits 0ms.
        delay(index.coerceIn(0, 6) * 35L)
        // Fade and rise run in parallel; the scope finishes when both animations end.
        coroutineScope {
            launch { alpha.animateTo(1f, tween(200, easing = FastOutSlowInEasing)) }
            launch { offset.animateTo(0f, Springs.entrance()) }
        }
    }
    // The values are read inside the layer block, so each animation frame updates drawing without
    // recomposing the caller.
    return this.graphicsLayer { this.alpha = alpha.value; translationY = offset.value }
}

/** 选中态填充的颜色过渡：目标在 原色/透明 间切换时做短过渡，避免生硬突现 */
@Composable
fun animatedSelection(selected: Boolean): Color {
    val target = if (selected) selectedFill() else Color.Transparent
    // The color is animated with a spring between the selected fill and transparent, so toggling
    // selection cross-fades instead of jumping.
    return animateColorAsState(target, Springs.snappy()).value
}

/** 部位的形状：玻璃开 → 按 [target] 调好的圆角；玻璃关 → 原来的 [off]。 */
@Composable
fun glassShape(target: GlassTarget, off: Shape): Shape =
    if (LocalGlass.current.on) RoundedCornerShape(glassRadius(target)) else off
