/*
 * Builds a dispose result that clears the shared guide target, dialog flag and current page when
 * the overlay leaves.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * 离场清空：清掉挖孔目标、对话框标记和当前引导页。
 */
internal fun GuideOverlayDisposable(): DisposableEffectResult = object : DisposableEffectResult { override fun dispose() {
  GuideTargets.active = null
  GuideTargets.inDialog = false
  GuideRun.page = null
} }
