/*
 * A pointer-input handler that runs the consume-all loop once for each gesture, then waits for the
 * next.
 */
package com.ixratix.jixunying.ui.glass

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal val liquidToggleGestureHandler: PointerInputEventHandler = PointerInputEventHandler {
    awaitEachGesture(liquidToggleAwaitPointer())
}
