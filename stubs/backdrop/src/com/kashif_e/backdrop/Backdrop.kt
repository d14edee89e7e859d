// Stand-in for the backdrop library (com.kashif_e.backdrop), which the Maven registry here does not serve:
// only the members this app calls. A surface draws what lies behind it (recorded in a GraphicsLayer),
// blurred / saturated / magnified, clipped to its shape, then its own surface, highlight and shadows.
package com.kashif_e.backdrop

import android.graphics.BlurMaskFilter
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import com.kashif_e.backdrop.highlight.Highlight
import com.kashif_e.backdrop.highlight.HighlightStyle
import com.kashif_e.backdrop.shadow.InnerShadow
import com.kashif_e.backdrop.shadow.Shadow
import kotlin.math.cos
import kotlin.math.sin

/** 能画在一块表面后面的内容。at 为这块表面的布局坐标（用来对准位置）。 */
interface Backdrop {
    fun draw(scope: DrawScope, at: LayoutCoordinates?)
}

/** effects 块的接收者：表面的尺寸 + 收集到的效果参数。 */
class BackdropEffectScope internal constructor(density: Density, val size: Size) : Density by density {
    internal var blurRadius = 0f
    internal var saturation = 1f
    internal var lensHeight = 0f
    internal var lensAmount = 0f
    internal var depthEffect = false
    internal var chromaticAberration = false
}

fun Modifier.drawBackdrop(
    backdrop: Backdrop,
    shape: () -> Shape,
    effects: BackdropEffectScope.() -> Unit,
    highlight: (() -> Highlight)? = null,
    shadow: (() -> Shadow)? = null,
    innerShadow: (() -> InnerShadow)? = null,
    layerBlock: (GraphicsLayerScope.() -> Unit)? = null,
    onDrawSurface: (DrawScope.() -> Unit)? = null,
): Modifier = composed {
    val layer = rememberGraphicsLayer()
    val at = remember { arrayOfNulls<LayoutCoordinates>(1) }
    (if (layerBlock != null) Modifier.graphicsLayer(layerBlock) else Modifier)
        .onGloballyPositioned { at[0] = it }
        .drawWithContent {
            val outline = shape().createOutline(size, layoutDirection, this)
            val path = outline.asPath()
            shadow?.invoke()?.let { drawShadow(path, it) }
            val fx = BackdropEffectScope(this, size).apply(effects)
            // 透镜：按折射量把后面的内容从中心放大一点
            val k = if (fx.lensHeight > 0f && fx.lensAmount > 0f) 1f + fx.lensAmount / size.minDimension.coerceAtLeast(1f) * 0.25f else 1f
            layer.record { scale(k, k, center) { backdrop.draw(this, at[0]) } }
            layer.renderEffect = if (fx.blurRadius > 0.5f) BlurEffect(fx.blurRadius, fx.blurRadius, TileMode.Clamp) else null
            layer.colorFilter = if (fx.saturation != 1f) ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(fx.saturation) }) else null
            clipPath(path) {
                drawLayer(layer)
                if (fx.chromaticAberration && k > 1f) drawOutline(outline, Brush.radialGradient(
                    listOf(Color.Transparent, Color(0x14FF3060), Color(0x143060FF)), center, size.maxDimension / 1.6f))
                if (fx.depthEffect && k > 1f) drawOutline(outline, Brush.radialGradient(
                    listOf(Color.Transparent, Color.Black.copy(alpha = 0.06f)), center, size.maxDimension / 1.4f))
                onDrawSurface?.invoke(this)
                innerShadow?.invoke()?.let { drawInnerShadow(path, it) }
            }
            highlight?.invoke()?.let { drawHighlight(outline, path, it) }
            drawContent()
        }
}

internal fun Outline.asPath(): Path = when (this) {
    is Outline.Generic -> path
    is Outline.Rounded -> Path().apply { addRoundRect(roundRect) }
    is Outline.Rectangle -> Path().apply { addRect(rect) }
}

private fun blurPaint(color: Color, radiusPx: Float) = Paint().apply {
    this.color = color
    if (radiusPx > 0.5f) asFrameworkPaint().maskFilter = BlurMaskFilter(radiusPx, BlurMaskFilter.Blur.NORMAL)
}

/** 外阴影：只画在形状外面，不透过玻璃。 */
private fun DrawScope.drawShadow(path: Path, s: Shadow) {
    val paint = blurPaint(s.color.copy(alpha = s.color.alpha * s.alpha), s.radius.toPx())
    clipPath(path, ClipOp.Difference) {
        translate(s.offset.x.toPx(), s.offset.y.toPx()) { drawIntoCanvas { it.drawPath(path, paint) } }
    }
}

/** 内阴影：形状外的一圈模糊后从边缘渗进来。 */
private fun DrawScope.drawInnerShadow(path: Path, s: InnerShadow) {
    val r = s.radius.toPx()
    if (r <= 0f || s.alpha <= 0f) return
    val ring = Path().apply {
        addRect(Rect(Offset(-r * 3, -r * 3), Size(size.width + r * 6, size.height + r * 6)))
        addPath(path); fillType = PathFillType.EvenOdd
    }
    val paint = blurPaint(s.color.copy(alpha = s.color.alpha * s.alpha), r)
    translate(s.offset.x.toPx(), s.offset.y.toPx()) { drawIntoCanvas { it.drawPath(ring, paint) } }
}

/** 高光：沿边缘的一圈亮边，Default 按光照角度两头亮，Ambient 上亮下暗。 */
private fun DrawScope.drawHighlight(outline: Outline, path: Path, h: Highlight) {
    val w = h.width.toPx()
    if (w <= 0f || h.alpha <= 0f) return
    val white = Color.White
    val brush = when (val st = h.style) {
        HighlightStyle.Plain -> SolidColor(white)
        is HighlightStyle.Ambient -> Brush.verticalGradient(listOf(white, white.copy(alpha = st.intensity.coerceIn(0f, 1f) * 0.5f)))
        is HighlightStyle.Default -> {
            val a = Math.toRadians(st.angle.toDouble())
            val d = Offset(cos(a).toFloat(), sin(a).toFloat()) * (size.maxDimension / 2f)
            val mid = white.copy(alpha = (1f - st.falloff).coerceIn(0f, 1f) * 0.3f)
            Brush.linearGradient(listOf(white, mid, white), center - d, center + d)
        }
    }
    clipPath(path) { drawOutline(outline, brush, h.alpha.coerceIn(0f, 1f), Stroke(w * 2f)) }
}
