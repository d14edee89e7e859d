/*
 * Two glass controls drawn with the backdrop library: a switch and a button. In the switch, one
 * local fraction state holds the thumb position. Drags, tap releases and external checked changes
 * all write to it, and a collector passes each change to the damped animation. The animation's
 * value, press progress, scale and velocity then drive the track color, the thumb offset, the lens
 * strength and the squash on every frame. The track is captured as a separate layer so the pressed
 * thumb can refract it together with the outer backdrop. The button reads the control tuning
 * through updated-state holders, so its draw lambdas see current values and press offsets drive
 * translation and stretch.
 */
package com.ixratix.jixunying.ui.glass

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp as mathLerp
import com.ixratix.jixunying.model.GlassTarget
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.rememberCombinedBackdrop
import com.kyant.backdrop.backdrops.rememberBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.highlight.Highlight
import com.kyant.backdrop.shadow.InnerShadow
import com.kyant.backdrop.shadow.Shadow
import kotlinx.coroutines.flow.collectLatest
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tanh

/**
 * 液态玻璃开关：轨道颜色随进度在灰色与主题色之间过渡，滑块可拖拽，
 * 按压时滑块以玻璃镜片折射背景与轨道。状态变化通过 [onCheckedChange] 回调通知。
 */
@Composable
fun LiquidToggle(
    checked: () -> Boolean,
    onCheckedChange: (Boolean) -> Unit,
    backdrop: Backdrop,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val glass = LocalGlass.current
    val dark = glass.dark
    // Read through a delegate inside the draw lambdas, so tuning changes reach them without
    // recreating the remembered animation.
    val params by rememberUpdatedState(glass.tuning.paramsFor(GlassTarget.CONTROL))
    val accent = MaterialTheme.colorScheme.primary
    val trackOff = if (!dark) Color(0xFF787878).copy(alpha = 0.20f) else Color(0xFF787880).copy(alpha = 0.36f)

    // The animation and its callbacks are remembered per scope only, so they read these holders at
    // call time to get the latest callback and enabled flag.
    val onCheckedChangeState = rememberUpdatedState(onCheckedChange)
    val enabledState = rememberUpdatedState(enabled)
    val density = LocalDensity.current
    val ltr = LocalLayoutDirection.current == LayoutDirection.Ltr
    // Travel is the 52dp track minus 4dp total padding minus the 32dp thumb, which is 16dp. A drag
    // of 8dp therefore adds 0.5 to the fraction.
    val trackWidthPx = with(density) { (52 - 4 - 32).dp.toPx() }
    val scope = rememberCoroutineScope()

    // 本次按压期间是否发生过横向拖动（区分点击切换与拖拽定位）
    val didDrag = remember { mutableStateOf(false) }
    val dragging = remember { mutableStateOf(false) }
    // Set to 0 or 1 from the first checked value, and kept within 0..1 afterwards by coerceIn and
    // the snap values.
    val fraction = remember { mutableFloatStateOf(if (checked()) 1f else 0f) }

    val offsetAnimation = remember(scope) {
        DampedDragAnimation(
            animationScope = scope,
            initialValue = fraction.floatValue,
            valueRange = 0f..1f,
            visibilityThreshold = 0.001f,
            initialScale = 1f,
            pressedScale = 1.5f,
            onDragStarted = { dragging.value = true },
            onDragStopped = {
                if (enabledState.value) {
                    // A release after a drag snaps to the nearer end of the animation's target.
                    // For example, 0.62 gives on, 0.3 gives off, and exactly 0.5 counts as on.
                    if (didDrag.value) {
                        val target = this.targetValue
                        fraction.floatValue = if (target >= 0.5f) 1f else 0f
                        didDrag.value = false
                    } else {
                        // A release with no horizontal movement is a tap, so it flips the current
                        // checked value.
                        fraction.floatValue = if (!checked()) 1f else 0f
                    }
                    // Called on every enabled release, even when a drag snaps back to the side it
                    // started from, in which case it passes the unchanged value.
                    onCheckedChangeState.value(fraction.floatValue == 1f)
                } else {
                    // When disabled, drag tracking is cleared and the position resets to checked
                    // without calling the callback.
                    didDrag.value = false
                    fraction.floatValue = if (checked()) 1f else 0f
                }
                dragging.value = false
            },
            onDrag = { _, drag ->
                if (enabledState.value) {
                    // Latches true on the first nonzero horizontal delta and stays true until
                    // release.
                    if (!didDrag.value) didDrag.value = drag.x != 0f
                    val delta = drag.x / trackWidthPx
                    // In RTL the delta is negated, and clamping stops overshoot from building up.
                    // For example, 0.9 plus 0.3 gives 1.0, not 1.2.
                    fraction.floatValue = (fraction.floatValue + if (ltr) delta else -delta).coerceIn(0f, 1f)
                }
            },
        )
    }

    // Passes every fraction change to the animation. collectLatest drops work for an older value
    // once a newer one arrives.
    LaunchedEffect(offsetAnimation) {
        snapshotFlow { fraction.floatValue }.collectLatest { v ->
            offsetAnimation.updateValue(v)
        }
    }
    // 外部状态变化时（非拖拽中）同步滑块位置
    LaunchedEffect(offsetAnimation) {
        // Because checked is a lambda, snapshotFlow tracks whatever state it reads. The update is
        // skipped while dragging, or when the release path has already set the fraction to match.
        snapshotFlow { checked() }.collectLatest { c ->
            val target = if (c) 1f else 0f
            if (!dragging.value && target != fraction.floatValue) {
                fraction.floatValue = target
                // Writing the fraction also reaches updateValue through the first collector, and
                // animateToValue then runs the transition.
                offsetAnimation.animateToValue(target)
            }
        }
    }

    // Records the track's drawing so the thumb's backdrop can sample and scale it.
    val trackBackdrop = rememberLayerBackdrop()

    // The disabled control draws at 0.45 alpha. Gesture and animation modifiers sit on the outer
    // box, so the whole control takes input.
    Box(
        modifier
            .graphicsLayer { alpha = if (enabled) 1f else 0.45f }
            .then(Modifier.pointerInput(Unit, liquidToggleGestureHandler).then(offsetAnimation.modifier)),
        contentAlignment = Alignment.CenterStart,
    ) {
        // A 52 by 28dp pill whose fill follows the animation value, so at 0.5 it shows a midway
        // blend of the two colors.
        Box(
            Modifier
                .layerBackdrop(trackBackdrop)
                .clip(RoundedCornerShape(50))
                .drawBehind {
                    drawRect(lerp(trackOff, accent, offsetAnimation.value))
                }
                .size(52f.dp, 28f.dp)
        )
        // A 32 by 24dp thumb. When pressed, its blur fades from 8dp to 0, and the lens refraction
        // grows in proportion to press progress, capped at 45% of the smaller side (10.8dp at
        // 24dp). Highlight alpha equals press progress, and a faint 4dp, 5% black shadow replaces
        // the tuned shadow when that is disabled. In the layer block, velocity divided by 50
        // stretches X and squashes Y, each clamped to 0.2. For example, v=0.4 divides scaleX by
        // 0.8 and multiplies scaleY by 0.9.
        Box(
            Modifier
                .graphicsLayer {
                    // Moves from 2dp to 18dp as the value runs from 0 to 1. The sign flips in RTL,
                    // where CenterStart puts the thumb on the right.
                    translationX = if (ltr) {
                        val progress = offsetAnimation.value
                        androidx.compose.ui.util.lerp(2f.dp.toPx(), 2f.dp.toPx() + 16f.dp.toPx(), progress)
                    } else {
                        val progress = offsetAnimation.value
                        -androidx.compose.ui.util.lerp(2f.dp.toPx(), 2f.dp.toPx() + 16f.dp.toPx(), progress)
                    }
                }
                .semantics {
                    role = Role.Switch
                    // Derived from checked() rather than the fraction, so accessibility reports
                    // the committed state during a drag.
                    stateDescription = if (checked()) "开" else "关"
                }
                .drawBackdrop(
                    backdrop = rememberCombinedBackdrop(
                        backdrop,
                        // 以中心为原点按按压进度缩放轨道图层，作镜片的内部折射层
                        rememberBackdrop(trackBackdrop) { drawBackdrop ->
                            val progress = offsetAnimation.pressProgress
                            // At rest the Y scale is 0, so the track copy collapses to nothing.
                            // Fully pressed, both axes are 0.75, with X starting at 2/3.
                            val scaleX = androidx.compose.ui.util.lerp(2f / 3f, 0.75f, progress)
                            val scaleY = androidx.compose.ui.util.lerp(0f, 0.75f, progress)
                            // Scaling about the center keeps the refracted track aligned with the
                            // middle of the thumb.
                            scale(scaleX, scaleY, center) {
                                drawBackdrop()
                            }
                        },
                    ),
                    shape = { RoundedCornerShape(50) },
                    effects = {
                        val progress = offsetAnimation.pressProgress
                        if (params.vibrancy && progress > 0f) glassVibrancy()
                        blur(8f.dp.toPx() * (1f - progress))
                        val relMax = size.minDimension * 0.45f
                        glassLens(
                            refractionHeight = params.refractionHeightDp.dp.toPx().coerceAtMost(relMax) * progress,
                            refractionAmount = params.refractionAmountDp.dp.toPx().coerceAtMost(relMax) * progress,
                            depthEffect = params.depthEffect,
                            chromaticAberration = params.chromaticAberration,
                        )
                    },
                    highlight = {
                        val progress = offsetAnimation.pressProgress
                        val highlight = if (ambientHighlightWorks) Highlight.Ambient else Highlight.Plain
                        highlight.copy(
                            width = highlight.width / 1.5f,
                            blurRadius = highlight.blurRadius / 1.5f,
                            alpha = progress,
                        )
                    },
                    shadow = {
                        (params.shadow.takeIf { it.enabled }?.toShadow()
                            ?: Shadow(radius = 4f.dp, color = Color.Black.copy(alpha = 0.05f)))
                    },
                    innerShadow = {
                        val progress = offsetAnimation.pressProgress
                        InnerShadow(radius = 4f.dp * progress, alpha = progress)
                    },
                    layerBlock = {
                        scaleX = offsetAnimation.scaleX
                        scaleY = offsetAnimation.scaleY
                        val v = offsetAnimation.velocity / 50f
                        scaleX /= 1f - (v * 0.75f).coerceIn(-0.2f, 0.2f)
                        scaleY *= 1f - (v * 0.25f).coerceIn(-0.2f, 0.2f)
                    },
                    onDrawSurface = {
                        val tint = Color.White.copy(alpha = 1f - offsetAnimation.pressProgress)
                        drawRect(tint)
                    },
                )
                .size(32f.dp, 24f.dp)
        )
    }
}

/**
 * 液态玻璃按钮。指定 [tint] 时以色相混合叠加按钮色调，否则绘制默认玻璃表面；
 * [surfaceColor] 会叠加在表面之上。启用时按压会带来位移与缩放反馈。
 */
@Composable
fun LiquidButton(
    onClick: () -> Unit,
    backdrop: Backdrop,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(50),
    tint: Color = Color.Unspecified,
    surfaceColor: Color = Color.Unspecified,
    role: Role = Role.Button,
    contentAlignment: Alignment = Alignment.Center,
    content: @Composable BoxScope.() -> Unit,
) {
    val glass = LocalGlass.current
    val scope = rememberCoroutineScope()
    // Keyed by scope, so press progress and offset persist across recompositions.
    val interactiveHighlight = remember(scope) { InteractiveHighlight(animationScope = scope) }
    // The draw lambdas read these holders, so new shape, tint or surface arguments redraw without
    // rebuilding the lambdas.
    val shapeState = rememberUpdatedState(shape)
    val tintState = rememberUpdatedState(tint)
    val surfaceState = rememberUpdatedState(surfaceColor)

    val params = glass.tuning.paramsFor(GlassTarget.CONTROL)
    val paramsState = rememberUpdatedState(params)

    // Whether a lambda or null is passed follows the enabled flag at this composition. The lambda
    // itself reads the latest tuning.
    val shadow = if (params.shadow.enabled) {
        { paramsState.value.shadow.toShadow() }
    } else null

    val innerShadow = if (params.innerShadow.enabled) {
        { paramsState.value.innerShadow.toInnerShadow() }
    } else null

    // Clicks carry no indication. Press tracking and the layer transform apply only when enabled,
    // so a disabled button draws static glass.
    Box(
        modifier
            .drawBackdrop(
                backdrop = backdrop,
                shape = { shapeState.value },
                effects = { glassEffects(paramsState.value) },
                highlight = if (params.highlight.enabled) {
                    { paramsState.value.highlight.toHighlight() }
                } else null,
                shadow = shadow,
                innerShadow = innerShadow,
                layerBlock = if (enabled) {
                    {
                        val w = size.width
                        val h = size.height
                        val progress = interactiveHighlight.pressProgress
                        // At full press the height grows by 4dp, so a 40dp-high button scales to
                        // 1.1.
                        val scale = mathLerp(1f, 1f + 4f.dp.toPx() / h, progress)
                        val maxDim = size.minDimension
                        val offset = interactiveHighlight.offset
                        // tanh bounds the shift below the smaller side while giving about 5% of
                        // the drag offset for small drags.
                        translationX = maxDim * tanh(0.05f * offset.x / maxDim)
                        translationY = maxDim * tanh(0.05f * offset.y / maxDim)
                        val maxDragScale = 4f.dp.toPx() / size.height
                        val offsetAngle = atan2(offset.y, offset.x)
                        // Each axis gains up to 4dp over height, weighted by how much of the drag
                        // lies along that axis. The gain is damped by the aspect ratio, so a wide
                        // button stretches fully on X but only by h/w on Y.
                        scaleX = scale +
                            abs(cos(offsetAngle) * offset.x / size.maxDimension) * maxDragScale * (w / h).coerceAtMost(1f)
                        scaleY = scale +
                            maxDragScale * abs(sin(offsetAngle) * offset.y / size.maxDimension) * (h / w).coerceAtMost(1f)
                    }
                } else null,
                onDrawSurface = {
                    val t = tintState.value
                    if (t != Color.Unspecified) {
                        // The Hue blend gives the content below the tint's hue, then a fill at 75%
                        // of the tint's alpha is drawn on top.
                        drawRect(t, blendMode = BlendMode.Hue)
                        drawRect(t.copy(alpha = t.alpha * 0.75f))
                    } else {
                        // Without a tint, the tuned glass surface is drawn on a black or white
                        // base chosen by the dark flag.
                        glassSurface(
                            paramsState.value,
                            if (glass.dark) androidx.compose.ui.graphics.Color.Black
                            else androidx.compose.ui.graphics.Color.White,
                            glass.dark,
                            null,
                        )
                    }
                    if (surfaceState.value != Color.Unspecified) drawRect(surfaceState.value)
                },
            )
            .clickable(
                interactionSource = null,
                indication = null,
                enabled = enabled,
                role = role,
                onClick = onClick,
            )
            .then(
                if (enabled) interactiveHighlight.modifier.then(interactiveHighlight.gestureModifier)
                else Modifier
            ),
        contentAlignment = contentAlignment,
    ) { content() }
}
