/*
 * Returns a gesture body that consumes every pointer change until no pointer stays pressed.
 */
package com.ixratix.jixunying.ui.glass

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// ── Pointer handling ─────────────────────────────────────────────────────────

internal fun liquidToggleAwaitPointer(): suspend AwaitPointerEventScope.() -> Unit = {
    do {
        val event = awaitPointerEvent()
        // Every change is marked consumed, so handlers that check consumption skip it.
        event.changes.forEach { it.consume() }
    } while (event.changes.any { it.pressed })
}
