/*
 * Turns glass tuning parameters into drawing with the backdrop library, and paints the wallpaper
 * the glass samples from. LocalGlass supplies the environment: a backdrop, an on flag, a dark flag
 * and tuning. Modifier.glass reads that environment and picks the parameters for its target. It
 * wraps changing inputs in updated State objects and passes stable lambdas for shape, effects,
 * highlight, shadows and surface to drawBackdrop. When glass is off or there is no backdrop, it
 * clips to a solid color instead. drawWallpaper paints a gradient with radial spots, used as a
 * layer backdrop or as a canvas backdrop.
 */
package com.ixratix.jixunying.ui.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.GlassHighlightParams
import com.ixratix.jixunying.model.GlassInnerShadowParams
import com.ixratix.jixunying.model.GlassParams
import com.ixratix.jixunying.model.GlassShadowParams
import com.ixratix.jixunying.model.GlassTarget
import com.ixratix.jixunying.model.HighlightStyleKind
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.BackdropEffectScope
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberCanvasBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.highlight.Highlight
import com.kyant.backdrop.highlight.HighlightStyle
import com.kyant.backdrop.shadow.InnerShadow
import com.kyant.backdrop.shadow.Shadow

/**
 * The default environment has no backdrop and glass off, so without a provider every glass
 * modifier takes the solid fallback path. Because the local is static, providing a new value
 * recomposes the whole subtree.
 */
val LocalGlass: ProvidableCompositionLocal<GlassEnv> = staticCompositionLocalOf { GlassEnv(null, on = false, dark = false) }

/** 当前目标应使用的圆角半径，取自 LocalGlass 的调参，限制在 0..64 dp */
@Composable
fun glassRadius(target: GlassTarget): Dp =
    LocalGlass.current.tuning.paramsFor(target).cornerRadiusDp.coerceIn(0f, 64f).dp

// ↓ GlassParams → 库公开类型 的映射

fun GlassHighlightParams.toHighlight(): Highlight {
    // When ambientHighlightWorks is false, the configured style is ignored and Plain is used.
    val kind = if (ambientHighlightWorks) style else HighlightStyleKind.Plain
    val s = when (kind) {
        HighlightStyleKind.Ambient -> HighlightStyle.Ambient(ambientIntensity)
        HighlightStyleKind.Default -> HighlightStyle.Default(angle = angleDeg, falloff = falloff)
        HighlightStyleKind.Plain -> HighlightStyle.Plain
    }
    return Highlight(width = widthDp.dp, blurRadius = blurRadiusDp.dp, alpha = alpha, style = s)
}

/**
 * colorArgb is narrowed with toInt and read by Color(Int) as packed ARGB, so its top byte is the
 * color's own alpha. The alpha argument is passed separately.
 */
fun GlassShadowParams.toShadow(): Shadow =
    Shadow(radius = radiusDp.dp, offset = DpOffset(offsetXDp.dp, offsetYDp.dp), color = Color(colorArgb.toInt()), alpha = alpha)

fun GlassInnerShadowParams.toInnerShadow(): InnerShadow =
    InnerShadow(radius = radiusDp.dp, offset = DpOffset(offsetXDp.dp, offsetYDp.dp), color = Color(colorArgb.toInt()), alpha = alpha)

/** effects 块内执行：vibrancy 色彩校正 → 模糊 → 折射/景深（透镜） */
fun BackdropEffectScope.glassEffects(p: GlassParams) {
    if (p.vibrancy) glassVibrancy()
    // Blur is skipped at zero radius. The dp value is converted with the effect scope's density.
    if (p.blurRadiusDp > 0f) blur(p.blurRadiusDp.dp.toPx())
    // 折射高度与强度都不超过短边的 45%
    val maxLen = size.minDimension * 0.45f
    val h = p.refractionHeightDp.dp.toPx().coerceAtMost(maxLen)
    val a = p.refractionAmountDp.dp.toPx().coerceAtMost(maxLen)
    // A zero height or amount, after clamping, turns the lens off entirely.
    if (h > 0f && a > 0f) glassLens(h, a, p.depthEffect, p.chromaticAberration)
}

/** 玻璃底板颜色层、色调层与额外着色，在 drawBackdrop 的 surface 中绘制 */
fun DrawScope.glassSurface(p: GlassParams, surface: Color, dark: Boolean, extra: Color?) {
    // The theme picks the surface alpha, and it is clamped to 0..1. A value of zero or below draws
    // no base rect.
    val alpha = if (dark) p.surfaceDark else p.surfaceLight
    if (alpha > 0f) drawRect(surface.copy(alpha = alpha.coerceIn(0f, 1f)))
    if (p.tint.enabled) {
        val c = Color(p.tint.colorArgb.toInt())
        // The tint is drawn twice: first with the Hue blend, which shifts the hue of what is
        // already drawn, then as a plain overlay at the same alpha.
        drawRect(color = c, alpha = p.tint.alpha, blendMode = BlendMode.Hue)
        drawRect(c.copy(alpha = p.tint.alpha))
    }
    // The extra color is drawn last with its own alpha, above the tint.
    if (extra != null) drawRect(extra)
}

/**
 * 玻璃：backdrop 库的 drawBackdrop + 透镜折射。
 * - 传入 [backdrop] 时用它，否则用 LocalGlass 提供的 backdrop；
 * - 玻璃关闭或没有 backdrop 时，退回裁剪后的纯色底（[tint] 优先于 [fallback]）和可选的 1dp 描边。
 */
@Composable
fun Modifier.glass(
    shape: Shape,
    target: GlassTarget = GlassTarget.BAR,
    fallback: Color,
    border: Color? = null,
    tint: Color? = null,
    backdrop: Backdrop? = null,
    /** 采样内容的图层变换（例如 -blockTop 像素），让玻璃吃到正确的壁纸切片 */
    layerBlock: (GraphicsLayerScope.() -> Unit)? = null,
    /** 传入则用这套参数，否则取 env.tuning.paramsFor(target) */
    params: GlassParams? = null,
): Modifier {
    val e = LocalGlass.current
    val bd = backdrop ?: e.backdrop
    // Both conditions are needed: a glass that is enabled but has no backdrop still falls back.
    return if (e.on && bd != null) {
        val p = params ?: e.tuning.paramsFor(target)
        // 回调通过 State 读取最新值，回调实例本身保持稳定
        val paramsState = rememberUpdatedState(p)
        // Only corner-based shapes survive on the glass path. Any other shape becomes a
        // square-cornered rectangle here, while the fallback path clips with the original shape.
        val cornerShapeState = rememberUpdatedState(
            shape as? CornerBasedShape ?: RoundedCornerShape(0.dp)
        )
        val fallbackState = rememberUpdatedState(fallback)
        val tintState = rememberUpdatedState(tint)
        val dark = e.dark
        // rememberUpdatedState returns the same State object across recompositions, so these
        // remember keys stay equal. Each lambda is built once and reads current values when
        // drawing.
        val shapeProvider = remember<() -> Shape>(cornerShapeState) { { cornerShapeState.value } }
        val effects = remember<BackdropEffectScope.() -> Unit>(paramsState) { { glassEffects(paramsState.value) } }
        // The enabled flags are read from p at composition time. Toggling one switches between a
        // lambda and null, while the values inside are read through paramsState.
        val highlight = if (p.highlight.enabled) {
            remember<() -> Highlight>(paramsState) { { paramsState.value.highlight.toHighlight() } }
        } else null
        val shadow = if (p.shadow.enabled) {
            remember<() -> Shadow>(paramsState) { { paramsState.value.shadow.toShadow() } }
        } else null
        val innerShadow = if (p.innerShadow.enabled) {
            remember<() -> InnerShadow>(paramsState) { { paramsState.value.innerShadow.toInnerShadow() } }
        } else null
        // dark is a plain Boolean key, so a theme change builds a new surface lambda.
        val surface = remember<DrawScope.() -> Unit>(paramsState, fallbackState, dark, tintState) {
            { glassSurface(paramsState.value, fallbackState.value, dark, tintState.value) }
        }
        drawBackdrop(
            backdrop = bd,
            shape = shapeProvider,
            effects = effects,
            highlight = highlight,
            shadow = shadow,
            innerShadow = innerShadow,
            layerBlock = layerBlock,
            onDrawSurface = surface, // 颜色底板
        )
    } else {
        // tint takes priority over fallback. The border is applied only on this path; the glass
        // path ignores it.
        val base = this
            .clip(shape)
            .background(tint ?: fallback)
        if (border != null) base.border(1.dp, border, shape) else base
    }
}

/** 用壁纸画函数生成一块充满的"桌面墙纸"，并作为 layerBackdrop 供玻璃采样。 */
@Composable
fun GlassWallpaper(backdrop: LayerBackdrop, dark: Boolean, modifier: Modifier = Modifier) {
    // The Box has no size of its own, so the caller's modifier must size it. layerBackdrop records
    // what this box draws into the backdrop so glass elsewhere can sample it.
    Box(
        modifier
            .layerBackdrop(backdrop)
            .drawBehind { drawWallpaper(dark) },
    )
}

/** 由画函数生成的画布 backdrop。 */
@Composable
fun rememberWallpaperBackdrop(paint: DrawScope.() -> Unit): Backdrop {
    // Keyed on paint, this returns the same lambda while paint stays equal. A new lambda instance
    // produces a new canvas backdrop.
    val stable = remember(paint) { paint }
    return rememberCanvasBackdrop(stable)
}

/** 渐变基底 + 四个径向光斑。 */
fun DrawScope.drawWallpaper(dark: Boolean) {
    val w = size.width
    val h = size.height
    val base = if (dark) {
        listOf(Color(0xFF0E0F15), Color(0xFF15161F), Color(0xFF101118))
    } else {
        listOf(Color(0xFFEEF0FB), Color(0xFFF6F7FB), Color(0xFFEFF4F8))
    }
    // The base gradient runs diagonally from the top-left corner to the bottom-right corner.
    drawRect(Brush.linearGradient(base, Offset(0f, 0f), Offset(w, h)))

    // Spot radii are fractions of the longer side so the spots still cover a tall screen. Example:
    // at 1080×2400, r is 2400 and the first spot's radius is 1320.
    val r = maxOf(w, h)
    val dots = if (dark) listOf(
        Triple(Offset(w * 0.12f, h * 0.10f), r * 0.55f, Color(0xFF4F5BEB).copy(alpha = 0.34f)), // 靛蓝
        Triple(Offset(w * 0.92f, h * 0.30f), r * 0.45f, Color(0xFF0EA5A0).copy(alpha = 0.24f)), // 青绿
        Triple(Offset(w * 0.35f, h * 1.00f), r * 0.55f, Color(0xFF8B5CF6).copy(alpha = 0.26f)), // 紫
        Triple(Offset(w * 0.95f, h * 0.95f), r * 0.35f, Color(0xFFF59E0B).copy(alpha = 0.10f)), // 暖橙
    ) else listOf(
        Triple(Offset(w * 0.12f, h * 0.10f), r * 0.55f, Color(0xFF4F5BEB).copy(alpha = 0.26f)), // 靛蓝
        Triple(Offset(w * 0.92f, h * 0.30f), r * 0.45f, Color(0xFF0EA5A0).copy(alpha = 0.20f)), // 青绿
        Triple(Offset(w * 0.35f, h * 1.00f), r * 0.55f, Color(0xFFA855F7).copy(alpha = 0.18f)), // 紫
        Triple(Offset(w * 0.95f, h * 0.95f), r * 0.35f, Color(0xFFF59E0B).copy(alpha = 0.14f)), // 暖橙
    )
    // Each spot fades from its color to full transparency at rad, and the circle has the same
    // radius, so no hard edge shows.
    for ((c, rad, color) in dots) {
        drawCircle(Brush.radialGradient(listOf(color, color.copy(alpha = 0f)), c, rad), rad, c)
    }

}
