/*
 * Fails a suspended playback call with the what/extra codes when MediaPlayer reports an error. The
 * shared done flag skips this if completion already resumed.
 */
package com.ixratix.jixunying

import android.media.MediaPlayer
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class PlatformPlayWavErrorListener(
    private val done: Ref.BooleanRef,
    private val cont: CancellableContinuation<Unit>
) : MediaPlayer.OnErrorListener {
    override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        if (!done.element) {
            done.element = true
            cont.resumeWithException(IllegalStateException("这段音频放不出来（错误 $what/$extra）"))
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call its
        // completion listener.
        return true
    }
}
