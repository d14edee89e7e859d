/*
 * Builds the guided-tour layer: a modifier that records each target's root bounds in
 * GuideTargets.rects, a modifier that dims a dialog around the active target, a full-screen
 * overlay with a hole, a bubble and an arrow, and a compact card for pages shown inside a dialog.
 * Bounds are written during layout and read back through GuideTargets.rectOf during composition or
 * drawing, so the hole and dim follow the latest placement. GuideOverlay keeps the page index in
 * idxM and reruns guideOverlayPageSetup whenever the index or mode changes. Shape edges and bubble
 * position are animated separately with springs, which lets the hole glide between targets.
 */
package com.ixratix.jixunying.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/** 登记一个引导要圈出的目标区域，离开组合时自动清理。 */
fun Modifier.guideTarget(key: String): Modifier = composed {
    // The effect is keyed on key, so changing the key disposes the old registration and creates
    // one for the new key; the same disposal also runs when the modifier leaves composition.
    DisposableEffect(key) { GuideTargetDisposable(key) }
    // Attached to this node below through bringIntoViewRequester, then handed to
    // scrollTargetIntoView together with the measured size and margin.
    val reqM = remember { BringIntoViewRequester() }
    // True while this key is the active target; it gates both the scroll effect and the dialog
    // ring below.
    val yy = GuideTargets.isActive(key)
    // Width and height in pixels, written during layout without causing recomposition. They stay
    // 0,0 until the first placement.
    val sizeM = remember { floatArrayOf(0f, 0f) }
    // Converted with the current density, e.g. 192px at density 2.0.
    val margM = with(LocalDensity.current) { 96.dp.toPx() }
    // Runs when yy flips to true: the target comes into view with 96dp of margin above and below.
    LaunchedEffect(yy) { scrollTargetIntoView(yy, reqM, sizeM, margM) }
    // 目标在对话框里时，在它外面画一圈主色描边和向外扩散的涟漪
    val ringM = if (yy && GuideTargets.inDialog) {
        // The transition exists only while this branch is taken, so it stops when the target is no
        // longer active or no longer in a dialog. p runs from 0 to 1 every 1300ms, then jumps back
        // to 0.
        rememberInfiniteTransition(label = "ring").animateFloat(
            initialValue = 0f, targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1300), RepeatMode.Restart), label = "r",
        )
    } else null
    // Read here because the theme is only reachable in composition, not inside the draw lambda.
    val colorM = MaterialTheme.colorScheme.primary
    // Content is drawn first, so both rings lie on top of the target.
    val bothM = if (ringM != null) Modifier.drawWithContent {
        drawContent()
        // off is negative, so the steady outline starts 2dp below the top and is 4dp shorter,
        // while it sits 6dp outside each side. grow goes from 0 to 6dp as p rises.
        val p = ringM.value; val inset = 6.dp.toPx(); val off = -2.dp.toPx(); val grow = inset * p
        drawRoundRect(color = colorM,
            topLeft = Offset(-inset, -off), size = Size(size.width + inset * 2f, size.height + off * 2f),
            cornerRadius = CornerRadius(12.dp.toPx()), style = Stroke(3.5.dp.toPx()))
        // The ripple spreads outward by grow on every side and fades out. At p = 0.5 it is 3dp
        // further out with alpha 0.425.
        drawRoundRect(color = colorM.copy(alpha = 0.85f * (1f - p)),
            topLeft = Offset(-inset - grow, -off - grow),
            size = Size(size.width + 2f * (inset + grow), size.height + 2f * (off + grow)),
            cornerRadius = CornerRadius(12.dp.toPx() + grow), style = Stroke(3.dp.toPx()))
    } else Modifier
    // Root-space bounds are written on each placement, replacing any earlier entry for this key,
    // so other layers can subtract their own root offsets from them.
    Modifier.bringIntoViewRequester(reqM)
        .onGloballyPositioned { c ->
            GuideTargets.rects[key] = c.boundsInRoot()
            // Local size in pixels, kept apart from the root rectangle for the scroll effect.
            sizeM[0] = c.size.width.toFloat(); sizeM[1] = c.size.height.toFloat()
        }
        .then(bothM)
}

/** 当前引导页带对话框、且目标在对话框里时，把对话框压暗（0.5），只在目标处留出圆角灯孔。 */
fun Modifier.guideDialogDim(): Modifier = composed {
    // Dims only when all three conditions hold. Otherwise the target is 0, and drawing stops once
    // the animation reaches 0.
    val darkTarget = if (GuideTargets.inDialog && GuideRun.page?.dialog != null &&
        GuideTargets.active != null) 0.5f else 0f
    // The 260ms fade means dark stays above 0 for a while after the target turns off, so the hole
    // is still drawn while the dim fades out.
    val dark by animateFloatAsState(darkTarget, animationSpec = tween(260), label = "dim")
    // Root position of this component, written during layout and read during drawing.
    val rootPos = remember { floatArrayOf(0f, 0f) }
    // 记下本组件在根坐标里的位置，把目标的根坐标换算成本地坐标
    onGloballyPositioned { c -> val b = c.boundsInRoot(); rootPos[0] = b.left; rootPos[1] = b.top }
        .drawWithContent {
            drawContent()
            if (dark <= 0f) return@drawWithContent
            // Nothing is dimmed if the active target has no recorded bounds.
            val b0 = GuideTargets.rectOf(GuideTargets.active) ?: return@drawWithContent
            val pPad = 14.dp.toPx(); val vPad = 8.dp.toPx() // 灯孔在目标四周留出的边距
            // Converts root bounds to local coordinates and adds padding. For example, a target at
            // root left 200, this component at root left 50, and pPad 28px at density 2 give a
            // hole left edge of 122.
            val b = Rect(b0.left - rootPos[0] - pPad, b0.top - rootPos[1] - vPad,
                b0.right - rootPos[0] + pPad, b0.bottom - rootPos[1] + vPad)
            if (b.bottom < 0f || b.top > size.height) return@drawWithContent // 目标不在可见范围内时不画
            // 整块区域减去圆角灯孔（奇偶填充）
            val path = Path().apply {
                // With even-odd filling, points inside both the full rectangle and the rounded
                // rectangle count twice and stay unfilled, which cuts the hole.
                fillType = PathFillType.EvenOdd
                addRect(Rect(0f, 0f, size.width, size.height))
                addRoundRect(RoundRect(b, CornerRadius(14.dp.toPx(), 14.dp.toPx())))
            }
            // The alpha follows the animated dark value, so it never goes above 0.5.
            drawPath(path, Color.Black.copy(alpha = dark))
        }
}

/** 引导遮罩：全屏半透明遮住界面，在当前目标处挖出灯孔并用主色描边，描边外有一圈呼吸的涟漪；
 *  气泡跟在目标旁边，并画一支箭头指向目标。没有目标时只遮屏，气泡居中。 */
@Composable
fun GuideOverlay(ctl: AppController, mode: String, onClose: () -> Unit) {
    // Recomputed only when mode changes.
    val dataSet = remember(mode) { Guide.pagesFor(mode) }
    // 只有当前版本真有更新条目时才按“新版本介绍”处理
    val whatsNewMode = mode == "new" && Guide.whatsNew.containsKey(Guide.versionKey())
    val fullTour = mode == "tour"
    // Keyed on mode, so switching modes restarts from the new ctl.guideStart, clamped to the page
    // range. For example, guideStart 9 with 5 pages gives 4.
    val idxM = remember(mode) { mutableIntStateOf(ctl.guideStart.coerceIn(0, dataSet.lastIndex)) }
    val i = idxM.intValue
    // Clamped again because idxM is also passed to guideOverlayPageSetup, which can set it outside
    // these helpers.
    val page = dataSet[i.coerceIn(0, dataSet.lastIndex)]
    val label = Guide.labelFor(mode, i)
    val counter = Guide.counterFor(mode, i)
    val skipTo = Guide.nextChapterStart(mode, i) // 跳过：有下一章就跳到它的开头，否则关闭引导
    val skipLabel = if (mode == "adv") "跳过这章" else "跳过"
    fun skipGuideUi() { if (skipTo != null) idxM.intValue = skipTo else onClose() }
    // On the last page, moving forward closes the guide instead of advancing. prevGuide stops at
    // page 0.
    fun nextGuide() { if (idxM.intValue >= dataSet.lastIndex) onClose() else idxM.intValue = idxM.intValue + 1 }
    fun prevGuide() { if (idxM.intValue > 0) idxM.intValue = idxM.intValue - 1 }
    val platformM = LocalPlatform.current
    // 灯孔描边用的强调色
    val strongest = MaterialTheme.colorScheme.primary
    val dp = LocalDensity.current
    val lock = remember { mutableStateOf<Rect?>(null) }  // 最近一次量到的有效目标区域
    val cur = remember { mutableStateOf<String?>(null) }  // 这一页要圈的目标 key
    // Decides, in the rectM fallback below, whether the last locked rectangle may stand in for a
    // target that cannot be measured yet.
    val show = remember { mutableStateOf(true) }
    DisposableEffect(Unit) {   // 引导关闭时清理目标状态
        GuideOverlayDisposable()
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Screens narrower than 860dp count as narrow, and this flag is passed to the page setup.
        val narrowM = maxWidth < 860.dp
        // Pixel sizes, in the same units as the root-space target rectangles used below.
        val boxWM = constraints.maxWidth.toFloat(); val boxHM = constraints.maxHeight.toFloat()
        // 每翻一页（或换模式）重新安排这一页的目标与对话框状态
        LaunchedEffect(i, mode) {
            // Keyed only on i and mode, so the callbacks passed here are the ones from the
            // composition where the page or mode last changed.
            guideOverlayPageSetup(page, ctl, narrowM, label, dataSet, counter, skipLabel,
                { prevGuide() }, { nextGuide() }, { skipGuideUi() }, onClose, show, idxM, platformM, cur)
        }
        // 目标已量到、有宽度且在可见范围内才用，否则视为没有目标
        var rectM0 = cur.value?.let { GuideTargets.rectOf(it) }
        // Rejects the rectangle when its width is zero or less, when it ends at or above the top
        // edge, or when it starts at or below the bottom edge. For example, top 1900 in an 1800px
        // box is dropped.
        if (rectM0 == null || !(rectM0.right - rectM0.left > 0f) ||
            !(rectM0.bottom > 0f) || !(rectM0.top < boxHM)) rectM0 = null
        val detM = rectM0
        // Runs after a successful composition and only stores a new, different valid rectangle, so
        // lock always holds the last usable one.
        SideEffect { if (detM != null && detM != lock.value) lock.value = detM }
        // 目标暂时量不到时，show 为真就沿用上一次的区域
        val rectM = rectM0 ?: if (show.value) lock.value else null
        // Falls back to lock even when show is false, so the hole stays in place while its alpha
        // fades to 0.
        var rectM2 = rectM ?: lock.value
        // 目标太高时只圈它顶部的一段
        if (rectM2 != null && rectM2.bottom - rectM2.top > boxHM * 0.45f) {
            // Example: boxHM 2000 and a target 1200 tall (more than 900) with top -100 become a
            // band from 0 to 600.
            val top = rectM2.top.coerceAtLeast(0f); rectM2 = Rect(rectM2.left, top, rectM2.right, top + boxHM * 0.3f)
        }
        // Fades in or out over 220ms, driven by rectM rather than rectM2, so a hole kept only by
        // the fallback fades away.
        val rectM2alpha by animateFloatAsState(if (rectM != null) 1f else 0f,
            animationSpec = tween(220), label = "hole")
        val pad = with(dp) { 8.dp.toPx() }; val maxR = with(dp) { 120.dp.toPx() }
        // 小而近似方形的目标用圆形灯孔
        val circleM = rectM2 != null && max(rectM2.width, rectM2.height) <= maxR &&
            rectM2.width / rectM2.height in 0.6f..1.7f
        // Half of the longer side, so the circle covers the whole target. An 80×60px target has
        // ratio 1.33 and, if 80px ≤ 120dp, gets radius 40 around its center.
        val side2 = rectM2?.let { max(it.width, it.height) / 2f } ?: 0f
        // In the circle case, both corners become a square around the center.
        val tl = rectM2?.let { r -> if (circleM) Offset(r.center.x - side2, r.center.y - side2) else r.topLeft }
        val br = rectM2?.let { r -> if (circleM) Offset(r.center.x + side2, r.center.y + side2) else r.bottomRight }
        // With no target, both corners collapse to the screen center, so the hole shrinks toward
        // the middle as it fades.
        val tlm = if (tl != null) Offset(tl.x - pad, tl.y - pad) else Offset(boxWM / 2f, boxHM / 2f)
        val brm = if (br != null) Offset(br.x + pad, br.y + pad) else Offset(boxWM / 2f, boxHM / 2f)
        val springm = spring<Float>(dampingRatio = 0.82f, stiffness = 320f) // 灯孔在目标间平滑移动
        // Each edge springs on its own toward its new value.
        val left by animateFloatAsState(tlm.x, animationSpec = springm, label = "l")
        val top by animateFloatAsState(tlm.y, animationSpec = springm, label = "t")
        val right by animateFloatAsState(brm.x, animationSpec = springm, label = "r")
        val bottom by animateFloatAsState(brm.y, animationSpec = springm, label = "b")
        // 从灯孔向外扩散的涟漪
        val ripple by rememberInfiniteTransition(label = "pulse").animateFloat(
            0f, 1f, animationSpec = infiniteRepeatable(tween(1300), RepeatMode.Restart), label = "p")
        // Used as the hole's corner radius and as the bubble's screen margin.
        val soft = with(dp) { 16.dp.toPx() }
        Canvas(Modifier.fillMaxSize()
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen) // 离屏合成，DstOut 才只挖掉本层
            .pointerInput(Unit) {
                // 拦下遮罩上的点按
                awaitPointerEventScope { while (true) awaitPointerEvent() }
            }) {
            // The base scrim, at 0.58 alpha.
            drawRect(Color.Black.copy(alpha = 0.58f))
            // Skips the hole once it has faded out or is narrower than 2px.
            if (rectM2alpha > 0.01f && right - left > 2f) {
                // The ripple spreads up to 16dp outward during each 1300ms cycle.
                val rr = ripple * 16.dp.toPx()
                if (circleM) {
                    val c = Offset((left + right) / 2f, (top + bottom) / 2f); val r = (right - left) / 2f
                    // DstOut with black at rectM2alpha removes that share of the scrim under the
                    // shape. This works only because the layer is composited offscreen.
                    drawCircle(Color.Black.copy(alpha = rectM2alpha), radius = r, center = c, blendMode = BlendMode.DstOut)
                    drawCircle(strongest.copy(alpha = rectM2alpha), radius = r, center = c,
                        style = Stroke(3.dp.toPx()))
                    // Fades from 0.7 to 0 as the ripple expands, scaled by the hole alpha.
                    drawCircle(strongest.copy(alpha = 0.7f * (1f - ripple) * rectM2alpha), radius = r + rr,
                        center = c, style = Stroke(2.dp.toPx()))
                } else {
                    // The same cut, outline and ripple as the circle case, using a rounded
                    // rectangle.
                    drawRoundRect(Color.Black.copy(alpha = rectM2alpha), topLeft = Offset(left, top),
                        size = Size(right - left, bottom - top), cornerRadius = CornerRadius(soft),
                        blendMode = BlendMode.DstOut)
                    drawRoundRect(strongest.copy(alpha = rectM2alpha), topLeft = Offset(left, top),
                        size = Size(right - left, bottom - top), cornerRadius = CornerRadius(soft),
                        style = Stroke(3.dp.toPx()))
                    drawRoundRect(strongest.copy(alpha = 0.7f * (1f - ripple) * rectM2alpha),
                        topLeft = Offset(left - rr, top - rr),
                        size = Size(right - left + 2f * rr, bottom - top + 2f * rr),
                        cornerRadius = CornerRadius(soft + rr), style = Stroke(2.dp.toPx()))
                }
            }
        }

        // 气泡位置：目标在上半屏时放在目标下方，否则放在上方；没有目标时居中
        val gap2 = with(dp) { 52.dp.toPx() }
        // The bubble is 360dp wide, capped by the screen width minus 16dp margins. A 960px screen
        // at density 3 gives min(864, 1080) = 864.
        val targetW = min(boxWM - 2 * soft, with(dp) { 360.dp.toPx() })
        // Measured in pixels; it stays 0 until the bubble has been laid out once.
        val boxSize = remember { mutableIntStateOf(0) }  // 气泡实测高度
        val cxM = (tlm.x + brm.x) / 2f  // 目标的水平中线
        // Describes the target, not the bubble: when the hole's center is in the upper half, the
        // bubble goes below it.
        val above = rectM != null && (tlm.y + brm.y) / 2f < boxHM / 2f
        // The bubble is centered on the target and clamped within the margins, or centered on
        // screen when there is no target or no room. Example: boxWM 1080, targetW 720 and soft 32
        // give xxm 328, so a target center at 100 gives -260, clamped to 32.
        val xxm = boxWM - soft - targetW; val xm = if (rectM == null || xxm < soft) (boxWM - targetW) / 2f
            else (cxM - targetW / 2f).coerceIn(soft, xxm)
        // Uses the unanimated hole corners. Example: brm.y 500 plus gap2 104 gives 604, unless
        // that would push the bubble past the bottom margin.
        val ym = if (rectM == null) (boxHM - boxSize.intValue) / 2f
            else if (above) min(brm.y + gap2, boxHM - soft - boxSize.intValue).coerceAtLeast(0f)
            else max(tlm.y - gap2 - boxSize.intValue, soft)
        // 还没量到气泡高度时直接就位，之后再用弹簧动画
        val amdag = spring<Float>(dampingRatio = 0.9f, stiffness = 170f)
        // Snaps while the height is unknown, so the first placement does not glide in from 0.
        val bx by animateFloatAsState(xm, animationSpec = if (boxSize.intValue == 0) snap() else amdag, label = "bx")
        val by by animateFloatAsState(ym, animationSpec = if (boxSize.intValue == 0) snap() else amdag, label = "by")
        // 从气泡边缘画一支弯箭头指向目标
        if (rectM2alpha > 0.01f && boxSize.intValue > 0) {
            Canvas(Modifier.fillMaxSize()) {
                val arrowColor = Color.White.copy(alpha = rectM2alpha)
                // The start x follows the hole's center, clamped to stay 24dp inside the bubble's
                // edges.
                val sx = if (targetW > 48.dp.toPx())
                    ((left + right) / 2f).coerceIn(bx + 24.dp.toPx(), bx + targetW - 24.dp.toPx())
                else bx + targetW / 2f
                val midM = (top + bottom) / 2f
                // Compares the animated bubble top with the animated hole center.
                val below = by > midM  // 气泡在目标下方
                // The arrow starts 4dp outside whichever bubble edge faces the target.
                val sy = if (below) by - 4.dp.toPx() else by + boxSize.intValue + 4.dp.toPx()
                val (pdx, pdy) = if (circleM) {
                    // 圆形灯孔：箭头停在圆外 6dp，朝向圆心
                    val dx = (left + right) / 2f; val dy = midM
                    // The tip sits on a ring 6dp outside the circle, on the line from the start
                    // point to the center.
                    val a = atan2(dy - sy, dx - sx); val r = (right - left) / 2f + 6.dp.toPx()
                    Pair(dx - cos(a) * r, dy - sin(a) * r)
                } else {
                    // For a rectangle, the tip x tracks the start x clamped 16dp inside the hole,
                    // or uses the center for holes 32dp wide or less. The tip y sits 6dp beyond
                    // the near edge.
                    Pair(if (right - left > 32.dp.toPx())
                            sx.coerceIn(left + 16.dp.toPx(), right - 16.dp.toPx())
                        else (left + right) / 2f,
                        if (below) bottom + 6.dp.toPx() else top - 6.dp.toPx())
                }
                // Arrows shorter than 12dp are not drawn.
                if (hypot(pdx - sx, pdy - sy) > 12.dp.toPx()) {
                    // The control point is shifted 26dp sideways from the midpoint, to the right
                    // when the arrow heads right, which bends the curve.
                    val cx2 = (sx + pdx) / 2f + 26.dp.toPx() * (if (sx < pdx) 1 else -1)
                    val cy2 = (sy + pdy) / 2f
                    drawPath(Path().apply { moveTo(sx, sy); quadraticTo(cx2, cy2, pdx, pdy) },
                        color = arrowColor,
                        style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round))
                    // The head's direction runs from the control point to the tip, which is the
                    // quadratic curve's end tangent. Two 11dp barbs spread 0.5 rad to each side of
                    // it.
                    val a = atan2(pdy - cy2, pdx - cx2); val seg = 11.dp.toPx(); val spread = 0.5f
                    drawLine(arrowColor, Offset(pdx, pdy),
                        Offset(pdx - seg * cos(a - spread), pdy - seg * sin(a - spread)),
                        strokeWidth = 2.5.dp.toPx(), cap = StrokeCap.Round)
                    drawLine(arrowColor, Offset(pdx, pdy),
                        Offset(pdx - seg * cos(a + spread), pdy - seg * sin(a + spread)),
                        strokeWidth = 2.5.dp.toPx(), cap = StrokeCap.Round)
                }
            }
        }
        // Placed with animated pixel offsets. The measured height feeds boxSize, which changes ym
        // in the next composition.
        Surface(Modifier.offset { IntOffset(bx.roundToInt(), by.roundToInt()) }.width(with(dp) { targetW.toDp() })
            .onSizeChanged { boxSize.intValue = it.height },
            shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface,
            tonalElevation = 4.dp, shadowElevation = 12.dp) {
            val last = i == dataSet.lastIndex
            // Set only for modes of the form "ch:" plus an id, when another chapter follows.
            val nextC = if (mode.startsWith("ch:")) Guide.nextChapter(mode.removePrefix("ch:")) else null
            // 末页的额外按钮：新版本介绍接完整介绍，完整介绍接进阶，章节接下一章
            val action = (if (!last) null else when {
                // Each action resets guideStart before switching guide, so the new mode's index
                // starts at 0.
                whatsNewMode -> "完整介绍" to { ctl.guideStart = 0; ctl.guide = "tour" }
                fullTour -> "接着看进阶" to { ctl.guideStart = 0; ctl.guide = "adv" }
                nextC != null -> "下一章" to { ctl.guideStart = 0; ctl.guide = "ch:" + nextC.id }
                else -> null
            })
            Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(label, Modifier.weight(1f), color = Ext.c.subtle,
                        style = MaterialTheme.typography.labelMedium)
                    Text(counter, color = Ext.c.subtle, style = MaterialTheme.typography.labelMedium)
                    // Closes the guide directly from any page.
                    Text("✕", Modifier.padding(start = 8.dp).clip(RoundedCornerShape(50)).clickable(onClick = onClose)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = Ext.c.subtle, style = MaterialTheme.typography.labelLarge)
                }
                Spacer(Modifier.height(6.dp))
                GuidePageText(page)
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Skip is hidden on the last page, where the forward button already closes the
                    // guide.
                    if (!last) TextButton(onClick = { skipGuideUi() }) {
                        Text(skipLabel, color = Ext.c.subtle)
                    }
                    // 按钮放不下时换行
                    FlowRow(Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                        verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (i > 0) OutlinedButton(onClick = { prevGuide() }, content = ComposableSingletonsGuideUi.overlayPrevText)
                        if (action != null) OutlinedButton(onClick = action.second) { Text(action.first) }
                        // The forward label depends on whether this is the last page and on the
                        // mode.
                        SpringButton(
                            label = when {
                                !last -> "下一步"; whatsNewMode -> "知道了";
                                fullTour -> "先用起来"; else -> "看完了"
                            },
                            onClick = { nextGuide() })
                    }
                }
            }
        }
    }
}

@Composable
private fun GuidePageText(page: Guide.Page, small: Boolean = false) {
    // The old page fades out in 90ms and the new one fades in after a 70ms delay, so they barely
    // overlap. Turning clipping off lets the size change without cutting the text.
    AnimatedContent(page,
        transitionSpec = {
            (fadeIn(tween(220, delayMillis = 70)) togetherWith fadeOut(tween(90))) using
                SizeTransform(clip = false)
        },
        label = "guidePage") { p ->
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The smaller sizes are used by the dialog card.
                Text(p.emoji, fontSize = if (small) 18.sp else 22.sp)
                Spacer(Modifier.width(8.dp))
                Text(p.title, style = if (small) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(6.dp))
            Text(p.body, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = if (small) 19.sp else 21.sp,
                style = if (small) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium)
            // The location line appears only when where has text.
            if (p.where.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text("在哪儿：${p.where}", color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/** 当前引导页带对话框时，在对话框里显示的小引导卡片；没有引导页或该页没有对话框时不显示。 */
@Composable
fun GuideDialogCard() {
    // Reads page, label, counter and index from GuideRun, with no state of its own.
    val page = GuideRun.page ?: return
    if (page.dialog == null) return
    // 主色边框 + 主色容器底色
    Surface(Modifier.fillMaxWidth().padding(bottom = 10.dp), shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.primaryContainer, tonalElevation = 0.dp,
        shadowElevation = 6.dp, border = BorderStroke(2.dp, MaterialTheme.colorScheme.primary)) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text(GuideRun.label, Modifier.weight(1f), color = Ext.c.subtle,
                    style = MaterialTheme.typography.labelSmall)
                Text(GuideRun.counter, color = Ext.c.subtle,
                    style = MaterialTheme.typography.labelSmall)
                Text("✕", Modifier.padding(start = 8.dp).clip(RoundedCornerShape(50))
                    .clickable(onClick = { GuideRun.close() }).padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Ext.c.subtle, style = MaterialTheme.typography.labelLarge)
            }
            Spacer(Modifier.height(4.dp))
            GuidePageText(page, small = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { GuideRun.skip() }, content = ComposableSingletonsGuideUi.skipText)
                Spacer(Modifier.weight(1f))
                // Back is hidden on the first page.
                if (GuideRun.index > 0) {
                    OutlinedButton(onClick = { GuideRun.prev() }, content = ComposableSingletonsGuideUi.dialogPrevText)
                    Spacer(Modifier.width(8.dp))
                }
                // The last page is found by comparing index with total - 1.
                SpringButton(if (GuideRun.index < GuideRun.total - 1) "下一步" else "看完了",
                    onClick = { GuideRun.next() })
            }
        }
    }
}

/** 弹性按钮：按下时缩小，松开后弹回 */
@Composable
fun SpringButton(label: String, onClick: () -> Unit) {
    // The same source is passed to Button, so its press state drives the scale.
    val src = remember { MutableInteractionSource() }
    val pressedM = src.collectIsPressedAsState()
    // A damping ratio of 0.5 makes the button overshoot past 1 when released.
    val scaleM by animateFloatAsState(
        targetValue = if (pressedM.value) 0.9f else 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "btn"
    )
    // Scaling through graphicsLayer changes only drawing, so the layout size and neighbors stay
    // put.
    Button(onClick = onClick, Modifier.graphicsLayer { scaleX = scaleM; scaleY = scaleM },
        interactionSource = src) { Text(label) }
}

/** 引导演示时的提示条：说明这里的操作不会保存 */
@Composable
fun GuideDemoNote() {
    // Fills the available width and uses a 0.08-alpha primary tint behind primary-colored text.
    Text("引导演示：这里随便点、随便填，不会保存。真要添加，看完引导再来这里点。",
        Modifier.fillMaxWidth().padding(bottom = 10.dp)
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodySmall)
}
