/*
 * Returns a dispose result that removes this key's rectangle from GuideTargets.rects when the
 * measuring point leaves.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * 量测点离场时清掉自己登记的矩形。
 */
internal fun GuideTargetDisposable(key: String): DisposableEffectResult = object : DisposableEffectResult { override fun dispose() {
  GuideTargets.rects.remove(key)
} }
