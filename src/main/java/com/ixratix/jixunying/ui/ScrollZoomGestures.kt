/*
 * Loops forever over pointer events, turning each vertical wheel scroll into one multiplicative
 * zoom step passed to zoomTo.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

// B：鼠标滚轮缩放（滚轮向上放大、向下缩小）；zoomTo 只设缩放，平移取 setScale 的默认值。
internal suspend fun AwaitPointerEventScope.scrollZoomGestures(
    scale: MutableFloatState,
    zoomTo: (Float) -> Unit,
) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type == PointerEventType.Scroll) {
            val dy = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
            if (dy != 0f) {
                // Wheel up (negative y) multiplies by 1.15 and wheel down divides, so scale 2
                // becomes 2.3 or about 1.74.
                val factor = if (dy < 0f) 1.15f else 1f / 1.15f
                zoomTo(scale.floatValue * factor)
            }
            // Scroll events are consumed even when dy is zero, so other handlers see them as used.
            event.changes.forEach { it.consume() }
        }
    }
}
