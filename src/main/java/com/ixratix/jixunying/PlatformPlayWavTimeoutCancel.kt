/*
 * Stops the held MediaPlayer whenever invoked, with a cause or null. Any exception thrown by stop
 * is swallowed.
 */
package com.ixratix.jixunying

import android.media.MediaPlayer
import kotlinx.coroutines.CoroutineScope

internal class PlatformPlayWavTimeoutCancel(
    private val scope: CoroutineScope,
    private val player: MediaPlayer
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        // 停掉正在放的声音，停不了就忽略。
        runCatching { player.stop() }
    }
}
