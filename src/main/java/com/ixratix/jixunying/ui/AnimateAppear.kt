/*
 * Suspends while driving the given appear value up to 1 with the Springs.pop() spring.
 */
package com.ixratix.jixunying.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.ixratix.jixunying.ui.glass.Springs

suspend fun animateAppear(appear: Animatable<Float, AnimationVector1D>) {
    appear.animateTo(1f, Springs.pop())
}
