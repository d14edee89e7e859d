/*
 * Draws the app's configurable wallpaper in Compose. The background mode picks one of four
 * sources: the caller's default painter, a solid color, an angled linear gradient, or a
 * center-cropped image. Brightness, contrast and saturation are combined into one 4x5 color
 * matrix. Solid and gradient colors are run through that matrix directly, while images receive it
 * as a ColorFilter. AppWallpaper draws the background once, optionally into a LayerBackdrop layer,
 * and in gradient or image mode with blur over 0.5 dp it stacks a blurred copy on top.
 */
package com.ixratix.jixunying.ui.glass

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.AppBackground
import com.ixratix.jixunying.model.BgMode
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** 由亮度、对比度、饱和度组出的 ColorMatrix（图片 ColorFilter 与纯色调色共用）。 */
fun bgColorMatrix(brightness: Float, contrast: Float, saturation: Float): ColorMatrix {
    // Uses the luminance weights 0.299/0.587/0.114: saturation 1 gives the identity, and
    // saturation 0 sets every output channel to the same gray luma value.
    val s = 1f - saturation
    val a = 0.299f * s; val b = 0.587f * s; val c = 0.114f * s
    val sat = floatArrayOf(
        a + saturation, b, c, 0f, 0f,
        a, b + saturation, c, 0f, 0f,
        a, b, c + saturation, 0f, 0f,
        0f, 0f, 0f, 1f, 0f,
    )
    // Contrast scales around mid-gray: t makes 128 map to 128. With contrast 2, t is -128, so 200
    // becomes 272, which adjusted() later clamps.
    val t = (1f - contrast) * 128f
    val con = floatArrayOf(contrast, 0f, 0f, 0f, t, 0f, contrast, 0f, 0f, t, 0f, 0f, contrast, 0f, t, 0f, 0f, 0f, 1f, 0f)
    val prod = FloatArray(20)
    // Computes prod = con × sat, so saturation applies first and contrast second.
    for (i in 0 until 4) for (j in 0 until 5) {
        var sum = 0f
        for (k in 0 until 4) sum += con[k + 5 * i] * sat[j + 5 * k]
        // 第 5 列为平移量（饱和度矩阵隐含的第 5 行为 0,0,0,0,1）
        if (j == 4) sum += con[4 + 5 * i]
        prod[j + 5 * i] = sum
    }
    // 亮度只乘 RGB 三行（保持 alpha 行原样）
    for (i in 0 until 3) for (j in 0 until 5) prod[j + 5 * i] *= brightness
    return ColorMatrix(prod)
}

/** 把一个固定颜色套上亮度/对比度/饱和度，得到最终显示色（不透明）。纯色与渐变背景都用此调色。 */
fun Color.adjusted(brightness: Float, contrast: Float, saturation: Float): Color {
    val m = bgColorMatrix(brightness, contrast, saturation).values
    val r = red * 255f; val g = green * 255f; val b = blue * 255f
    // The matrix offsets are in 0..255 units, so channels are scaled up before and back down
    // after. The alpha row is ignored.
    fun ch(i: Int) = ((m[5 * i] * r + m[5 * i + 1] * g + m[5 * i + 2] * b + m[5 * i + 4]) / 255f).coerceIn(0f, 1f)
    return Color(ch(0), ch(1), ch(2), 1f)
}

/** 在 DrawScope 内绘制背景。IMAGE: 默认背景垫底 + 图片按透明度叠加并裁切。GRADIENT: 角度渐变。 */
fun DrawScope.drawBackground(bg: AppBackground, image: ImageBitmap?, default: DrawScope.() -> Unit) {
    when (bg.mode) {
        BgMode.DEFAULT -> default()
        // adjusted() always returns alpha 1, so any alpha in the stored solid color is dropped.
        BgMode.SOLID -> drawRect(Color(bg.solidArgb.toInt()).adjusted(bg.brightness, bg.contrast, bg.saturation))
        BgMode.GRADIENT -> {
            // 对色带逐色 adjusted
            val colors = bg.gradientArgb.map { Color(it.toInt()).adjusted(bg.brightness, bg.contrast, bg.saturation) }
            drawAngledGradient(colors, bg.gradientAngle)
        }
        BgMode.IMAGE -> {
            default()  // 默认背景铺底
            if (image != null) {
                val alpha = bg.alpha.coerceIn(0f, 1f)
                // The image gets the matrix as a GPU ColorFilter instead of per-color adjustment,
                // drawn over the default background at the clamped alpha.
                drawImageCrop(image, alpha, ColorFilter.colorMatrix(bgColorMatrix(bg.brightness, bg.contrast, bg.saturation)))
            }
        }
    }
}

/** 按角度（0=→，90=↓）把整块区域铺线性渐变。 */
fun DrawScope.drawAngledGradient(colors: List<Color>, angleDeg: Float) {
    // A gradient brush needs two colors, so one color fills flat and an empty list fills gray.
    if (colors.size < 2) { drawRect(colors.firstOrNull() ?: Color.Gray); return }
    val cx = size.width / 2f; val cy = size.height / 2f
    val rad = angleDeg / 180f * PI.toFloat()
    val dx = cos(rad); val dy = sin(rad)
    // For a 100x50 area at 0°, half is 50, so the gradient runs from x=0 to x=100. At 90°, half is
    // 25, so it runs from top to bottom.
    val half = (abs(size.width * dx) + abs(size.height * dy)) / 2f  // 沿渐变方向的投影长度/2，覆盖全矩形
    drawRect(brush = Brush.linearGradient(colors,
        start = Offset(cx - dx * half, cy - dy * half),
        end = Offset(cx + dx * half, cy + dy * half)))
}

/** 填充式裁切：等比铺满，超出部分居中裁掉。 */
fun DrawScope.drawImageCrop(image: ImageBitmap, alpha: Float, filter: ColorFilter?) {
    val iw = image.width.toFloat(); val ih = image.height.toFloat()
    if (iw <= 0f || ih <= 0f || size.width <= 0f || size.height <= 0f) return
    // Takes the larger ratio so the image covers the area. A 1000x500 image in 200x200 gets scale
    // 0.4, a 500x500 source and offset (250,0).
    val scale = maxOf(size.width / iw, size.height / ih)
    val srcW = (size.width / scale); val srcH = (size.height / scale)
    val srcOffset = IntOffset(((iw - srcW) / 2f).toInt(), ((ih - srcH) / 2f).toInt())
    // Rounding down could give zero, so each side is kept at 1 or more.
    val srcSize = IntSize(srcW.toInt().coerceAtLeast(1), srcH.toInt().coerceAtLeast(1))
    drawImage(image, srcOffset = srcOffset, srcSize = srcSize,
        dstOffset = IntOffset.Zero, dstSize = IntSize(size.width.toInt(), size.height.toInt()),
        alpha = alpha, colorFilter = filter)
}

/**
 * 把背景画进一个 LayerBackdrop 采样图层；backdrop 为 null 时不建图层，只绘制背景。
 */
@Composable
fun AppWallpaper(
    backdrop: LayerBackdrop?,
    bg: AppBackground,
    image: ImageBitmap?,
    default: DrawScope.() -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier) {
        val bgMod = Modifier.fillMaxSize()
            .then(if (backdrop != null) Modifier.layerBackdrop(backdrop) else Modifier)
        Box(bgMod.drawBehind { drawBackground(bg, image, default) })
        // 模糊层（仅渐变/背景图）：在上面再叠一层模糊后的背景。
        if (bg.blurDp > 0.5f &&
            (bg.mode == BgMode.GRADIENT || bg.mode == BgMode.IMAGE)) {
            Box(Modifier.fillMaxSize().blur(bg.blurDp.dp)
                .drawBehind { drawBackground(bg, image, default) })
        }
    }
}
