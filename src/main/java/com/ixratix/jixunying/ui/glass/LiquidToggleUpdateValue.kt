/*
 * Adapts the drag animation's updateValue into a suspend Float callback and forwards each value
 * unchanged.
 */
package com.ixratix.jixunying.ui.glass

internal fun liquidToggleUpdateValue(dampedDragAnimation: DampedDragAnimation): suspend (Float) -> Unit =
    { dampedDragAnimation.updateValue(it) }
