/*
 * Tracks one gesture from the first down until every pointer lifts, feeding pinch zoom and pan
 * into setScale.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

// A：捏合缩放 + 放大后拖动平移（两指捏 / 一指或鼠标拖）。未缩放时单指拖不拦截。
internal suspend fun AwaitPointerEventScope.zoomPanGestures(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    setScale: (Float, Offset) -> Unit,
) {
    // With requireUnconsumed set to false, the gesture starts even if another handler already
    // consumed the down.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val pressed = event.changes.count { it.pressed }
        // Two or more pressed pointers, or a scale above 1, count as zooming; a lone finger at
        // scale 1 is left unconsumed.
        val zooming = pressed > 1 || scale.floatValue > 1f
        if (zooming) {
            val zoom = event.calculateZoom()
            val pan = event.calculatePan()
            setScale(scale.floatValue * zoom, offset.value + pan)
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
