/*
 * Drives a draggable value that trails its target on a damped spring, plus a press progress and an
 * x and y scale that swell on touch and settle on release. The owner reads value, scaleX, scaleY
 * and pressProgress while drawing, attaches modifier for touch input, and moves the target through
 * updateValue or animateToValue. All animations are launched in animationScope.
 */
package com.ixratix.jixunying.ui.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 带阻尼的拖拽动画：value 以弹簧追随 targetValue；按下时 pressProgress 升到 1、
 * 缩放到 pressedScale，松手回落。一次按下到抬起（有无拖动都算）回调 onDragStarted / onDrag / onDragStopped。
 */
class DampedDragAnimation(
    private val animationScope: CoroutineScope,
    initialValue: Float,
    private val valueRange: ClosedFloatingPointRange<Float>,
    private val visibilityThreshold: Float,
    private val initialScale: Float,
    private val pressedScale: Float,
    private val onDragStarted: DampedDragAnimation.(position: Offset) -> Unit,
    private val onDragStopped: DampedDragAnimation.() -> Unit,
    private val onDrag: DampedDragAnimation.(size: IntSize, dragAmount: Offset) -> Unit,
) {
    /**
     * Settles once within visibilityThreshold of the target; the press and scale animations settle
     * within 0.001.
     */
    private val valueAnim = Animatable(initialValue, visibilityThreshold)
    private val pressAnim = Animatable(0f, 0.001f)
    private val scaleXAnim = Animatable(initialScale, 0.001f)
    private val scaleYAnim = Animatable(initialScale, 0.001f)

    val value: Float get() = valueAnim.value
    /**
     * Compose state, so readers recompose when it changes; only updateValue writes it, always
     * inside valueRange.
     */
    var targetValue by mutableFloatStateOf(initialValue)
        private set
    val pressProgress: Float get() = pressAnim.value
    val scaleX: Float get() = scaleXAnim.value
    val scaleY: Float get() = scaleYAnim.value
    val velocity: Float get() = valueAnim.velocity

    /** 跟到新值（阻尼弹簧）。 */
    fun updateValue(v: Float) {
        // Clamped first: with a range of 0..1, 1.3 becomes 1.
        targetValue = v.coerceIn(valueRange)
        // Each call starts a fresh animateTo; Animatable cancels the one still running and keeps
        // its velocity, so rapid updates chase smoothly.
        animationScope.launch { valueAnim.animateTo(targetValue, spring(0.7f, 600f, visibilityThreshold)) }
    }

    /** 外部改值：像按了一下那样鼓起、滑过去、回落。 */
    fun animateToValue(v: Float) {
        press()
        updateValue(v)
        // This second animation replaces the one updateValue just started, and release runs only
        // after it returns.
        animationScope.launch { valueAnim.animateTo(targetValue, spring(0.7f, 600f, visibilityThreshold)); release() }
    }

    private fun press() {
        animationScope.launch { pressAnim.animateTo(1f, Springs.press()) }
        animationScope.launch { scaleXAnim.animateTo(pressedScale, Springs.press()) }
        animationScope.launch { scaleYAnim.animateTo(pressedScale, Springs.press()) }
    }

    private fun release() {
        animationScope.launch { pressAnim.animateTo(0f, Springs.snappy()) }
        animationScope.launch { scaleXAnim.animateTo(initialScale, Springs.pop()) }
        animationScope.launch { scaleYAnim.animateTo(initialScale, Springs.pop()) }
    }

    /**
     * Keyed on Unit, so the handler is set up once and keeps the callbacks given at construction.
     */
    val modifier: Modifier = Modifier.pointerInput(Unit) {
        awaitEachGesture {
            val down = awaitFirstDown()
            press()
            // Fires on touch-down before any movement, so a plain tap also gets start and stop.
            onDragStarted(down.position)
            do {
                val e = awaitPointerEvent()
                e.changes.forEach { ch ->
                    val d = ch.positionChange()
                    // Only pressed pointers that moved are consumed and reported, with the node's
                    // size and the move since the last event.
                    if (ch.pressed && d != Offset.Zero) { ch.consume(); onDrag(size, d) }
                }
            } while (e.changes.any { it.pressed })
            release()
            // Runs once per gesture, after the release animations are launched.
            onDragStopped()
        }
    }
}
