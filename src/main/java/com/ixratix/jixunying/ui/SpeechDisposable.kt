package com.ixratix.jixunying.ui

import androidx.compose.runtime.DisposableEffectResult

/** DisposableEffect 结束时停止朗读。 */
internal class SpeechDisposable(private val ctl: AppController) : DisposableEffectResult { override fun dispose() { ctl.speech.stop() } }
