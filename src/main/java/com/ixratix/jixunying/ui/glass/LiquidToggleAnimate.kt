/*
 * Builds a suspend callback that moves the toggle to on (1f) or off (0f), writing the shared
 * fraction state before starting the damped animation.
 */
package com.ixratix.jixunying.ui.glass

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

// ── Animate-to-value lambda ──────────────────────────────────────────────────

internal fun liquidToggleAnimate(
    dampedDragAnimation: DampedDragAnimation,
    isDragging: MutableState<Boolean>,
    fraction: MutableFloatState,
): suspend (Boolean) -> Unit = { on ->
    if (!isDragging.value) {
        // Nothing runs while isDragging is true, so a programmatic change never starts during a
        // drag.
        val target = if (on) 1f else 0f
        val initialValue = fraction.floatValue
        // If the fraction already equals the target, the write and the animation are both skipped.
        // For example, on=true with the fraction at 1f does nothing.
        if (target != initialValue) {
            fraction.floatValue = target
            dampedDragAnimation.animateToValue(target)
        }
    }
}
