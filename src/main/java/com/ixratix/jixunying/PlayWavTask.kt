/*
 * Plays a WAV file with MediaPlayer and suspends until playback completes, errors or times out;
 * the outcome is only logged. The new player is put into the shared ref before preparing, so other
 * code holding that ref, such as releasePlayer, can reach it. Cancelling the wait stops the
 * player.
 */
package com.ixratix.jixunying

import android.media.MediaPlayer
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

internal suspend fun playWavTask(
    mp: Ref.ObjectRef<MediaPlayer?>,
    file: File,
    platform: MainActivityPlatform,
    bytes: ByteArray
) {
    val player = MediaPlayer()
    mp.element = player
    player.setDataSource(file.absolutePath)
    player.prepare()
    // Duration can be non-positive when unknown; a 3000 ms clip waits 8000 ms.
    val durationMs = player.duration
    platform.log("JxySpeech", "放音开始 ${bytes.size} 字节，时长 $durationMs 毫秒")

    // Wait at most the clip length plus a margin; unknown length waits ten minutes.
    val fallbackMs = if (durationMs > 0) durationMs + 5000L else 600_000L
    val finished = withTimeoutOrNull(fallbackMs) {
        suspendCancellableCoroutine<Unit> { cont ->
            // Completion and error may both fire; resume only once.
            var resumed = false

            player.setOnCompletionListener {
                if (!resumed) {
                    resumed = true
                    cont.resume(Unit)
                }
            }
            player.setOnErrorListener { _, _, _ ->
                if (!resumed) {
                    resumed = true
                    cont.resume(Unit)
                }
                // Returning true marks the error handled, so completion does not fire as well.
                true
            }
            cont.invokeOnCancellation { player.stop() }
            player.start()
        }
    }
    // Null means the timeout expired before either listener resumed.
    if (finished == null) {
        // If reading the position throws, -1 is logged instead.
        val positionMs = runCatching { player.currentPosition }
        platform.log(
            "JxySpeech",
            "放完的回调没来，$fallbackMs 毫秒后当放完（播放位置 ${if (positionMs.isFailure) -1 else positionMs.getOrNull()}）"
        )
    } else {
        platform.log("JxySpeech", "放音结束")
    }
}
