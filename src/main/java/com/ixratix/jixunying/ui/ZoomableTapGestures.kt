/*
 * Maps taps to viewer actions: a double tap toggles between a reset and 2.5x zoom, and a single
 * tap closes the viewer only when it is not zoomed.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

// 双击：已放大则缩回，否则以点击处为中心放大到 2.5 倍；未放大时单击关闭。
// zoomTo 只设缩放，平移取 setScale 的默认值。
internal suspend fun PointerInputScope.zoomableTapGestures(
    scale: MutableFloatState,
    box: MutableState<IntSize>,
    setScale: (Float, Offset) -> Unit,
    zoomTo: (Float) -> Unit,
    closeViewer: () -> Unit,
) {
    detectTapGestures(
        onDoubleTap = { tap ->
            if (scale.floatValue > 1f) {
                zoomTo(1f)
            } else {
                val center = Offset(box.value.width / 2f, box.value.height / 2f)
                // The offset shifts the tapped point toward the center: in a 1000x800 box, a tap
                // at (700,400) gives (500-700)*1.5, so the offset is (-300,0).
                setScale(2.5f, (center - tap) * 1.5f)
            }
        },
        onTap = { if (scale.floatValue <= 1f) closeViewer() },
    )
}
