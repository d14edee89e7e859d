/*
 * Gives a button a press highlight and a drag offset: gestureModifier watches touches and drives
 * the animations, while modifier paints a soft light over the content at the touch point. Both
 * share position and press, so modifier shows nothing unless gestureModifier is attached too.
 */
package com.ixratix.jixunying.ui.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 液态按钮的按压反馈：按下处亮起一团光（modifier），按住拖动时记下相对按下点的位移（offset），
 * 松手弹回。只观察手势、不消费事件，点击照常生效。
 */
class InteractiveHighlight(private val animationScope: CoroutineScope) {
    private val press = Animatable(0f, 0.001f)
    private val drag = Animatable(Offset.Zero, Offset.VectorConverter)
    /**
     * State, so a moving touch redraws the light.
     */
    private var position by mutableStateOf(Offset.Zero)

    val pressProgress: Float get() = press.value
    val offset: Offset get() = drag.value

    val modifier: Modifier = Modifier.drawWithContent {
        drawContent()
        val p = pressProgress
        if (p > 0f) {
            // Radius is the larger side, so the light can reach the whole element from any point.
            val r = size.maxDimension
            // Additive blending brightens what lies underneath; at a progress of 0.5 the centre
            // alpha is 0.11.
            drawCircle(Brush.radialGradient(listOf(Color.White.copy(alpha = 0.22f * p), Color.Transparent), position, r),
                r, position, blendMode = BlendMode.Plus)
        }
    }

    /**
     * Keyed on the scope, so the handler restarts if another scope is passed.
     */
    val gestureModifier: Modifier = Modifier.pointerInput(animationScope) {
        awaitEachGesture {
            // Accepts downs already consumed by children, so taps the button handles still light
            // up.
            val down = awaitFirstDown(requireUnconsumed = false)
            position = down.position
            animationScope.launch { press.animateTo(1f, Springs.press()) }
            do {
                val e = awaitPointerEvent()
                // Ends the gesture early once the first pointer is missing from the event.
                val ch = e.changes.firstOrNull { it.id == down.id } ?: break
                position = ch.position
                // The offset is measured from the touch-down point, not from the last event.
                animationScope.launch { drag.snapTo(ch.position - down.position) }
            } while (e.changes.any { it.pressed })
            // The light fades and the offset springs back to zero in parallel.
            animationScope.launch { press.animateTo(0f, Springs.snappy()) }
            animationScope.launch { drag.animateTo(Offset.Zero, Springs.pop()) }
        }
    }
}
