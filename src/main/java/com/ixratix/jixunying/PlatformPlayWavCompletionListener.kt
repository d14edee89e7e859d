/*
 * Resumes a suspended playback call when MediaPlayer finishes. The shared done flag lets only the
 * first of completion or error resume the continuation.
 */
package com.ixratix.jixunying

import android.media.MediaPlayer
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class PlatformPlayWavCompletionListener(
    private val done: Ref.BooleanRef,
    private val cont: CancellableContinuation<Unit>
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        if (!done.element) {
            done.element = true
            cont.resume(Unit)
        }
    }
}
