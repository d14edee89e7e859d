/*
 * Stops the active recorder, waits up to two seconds for its thread, and wraps the captured PCM as
 * WAV, or returns null if nothing was recorded.
 */
package com.ixratix.jixunying

import com.ixratix.jixunying.engine.SpeechText

internal fun stopRecordingBytes(platform: MainActivityPlatform): ByteArray? {
    val r = platform.rec ?: return null
    platform.rec = null
    platform.recStopped = true
    runCatching { r.stop() }
    platform.recThread?.join(2000)
    runCatching { r.release() }
    val pcm = platform.recOut?.toByteArray() ?: ByteArray(0)
    platform.recOut = null
    platform.recThread = null
    // Recorded PCM is 16 kHz, mono, 16-bit.
    return if (pcm.isNotEmpty()) SpeechText.wavOf(16000, 1, 16, pcm) else null
}
