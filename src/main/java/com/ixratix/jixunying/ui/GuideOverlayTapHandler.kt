/*
 * Holds a pointer input handler that runs tap detection with an empty onTap, so no tap triggers
 * any action.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** 单击只消耗，不做任何事。 */
private val GuideOverlayTapHandler: PointerInputEventHandler = PointerInputEventHandler {
  detectTapGestures(onTap = {})
}
