// Stand-in for the Compose media player library (io.github.kdroidfilter.composemediaplayer), which the Maven
// registry here does not serve: only the members this app calls, handing playback on to Android's own MediaPlayer
// and drawing the picture on a SurfaceView.
package io.github.kdroidfilter.composemediaplayer

import android.media.MediaPlayer
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

/** 打开后是直接放还是先停着。 */
enum class InitialPlayerState { PLAY, PAUSE }

/** 播放出错：toString 形如 VideoPlayerError(message=…)。 */
data class VideoPlayerError(val message: String)

/** 一个播放器：状态可被 Compose 观察；进度条按 0..1000 计。 */
class VideoPlayerState internal constructor() {
    internal val player = MediaPlayer()
    var isPlaying by mutableStateOf(false); private set
    var isLoading by mutableStateOf(false); private set
    var hasMedia by mutableStateOf(false); private set
    var error by mutableStateOf<VideoPlayerError?>(null); private set
    var sliderPos by mutableFloatStateOf(0f); private set
    var positionText by mutableStateOf("00:00"); private set
    var durationText by mutableStateOf("00:00"); private set
    var isFullscreen by mutableStateOf(false); private set
    private var dragging = false

    fun openUri(uri: String, initial: InitialPlayerState = InitialPlayerState.PLAY) {
        error = null; hasMedia = false; isPlaying = false; isLoading = true
        runCatching {
            player.reset()
            player.setOnPreparedListener { p ->
                isLoading = false; hasMedia = true; durationText = time(p.duration)
                if (initial == InitialPlayerState.PLAY) play()
            }
            player.setOnCompletionListener { isPlaying = false }
            player.setOnErrorListener { _, what, extra -> fail("what=$what extra=$extra"); true }
            player.setDataSource(uri)
            player.prepareAsync()
        }.onFailure { fail(it.message ?: it.toString()) }
    }

    fun play() { if (hasMedia) runCatching { player.start(); isPlaying = true } }
    fun pause() { if (isPlaying) runCatching { player.pause() }; isPlaying = false }
    fun stop() { if (hasMedia) runCatching { player.stop() }; isPlaying = false; hasMedia = false }
    fun clearError() { error = null }
    fun toggleFullscreen() { isFullscreen = !isFullscreen }

    /** 拖动进度条：先只挪滑块，松手再跳。 */
    fun seekStart(v: Float) { dragging = true; sliderPos = v }
    fun seekFinished() {
        dragging = false
        if (hasMedia) runCatching { player.seekTo((player.duration * sliderPos / 1000f).toInt()) }
    }

    internal fun tick() {
        if (!hasMedia || dragging) return
        runCatching {
            val d = player.duration; val p = player.currentPosition
            positionText = time(p)
            sliderPos = if (d > 0) p * 1000f / d else 0f
        }
    }

    internal fun release() = runCatching { player.release() }

    private fun fail(msg: String) { isLoading = false; isPlaying = false; error = VideoPlayerError(msg) }

    private fun time(ms: Int): String { val s = ms.coerceAtLeast(0) / 1000; return "%02d:%02d".format(s / 60, s % 60) }
}

@Composable
fun rememberVideoPlayerState(): VideoPlayerState {
    val state = remember { VideoPlayerState() }
    LaunchedEffect(state) { while (true) { state.tick(); delay(250) } }
    DisposableEffect(state) { onDispose { state.release() } }
    return state
}

/** 画面：MediaPlayer 画到这块 SurfaceView 上。 */
@Composable
fun VideoPlayerSurface(playerState: VideoPlayerState, modifier: Modifier = Modifier) {
    AndroidView(
        factory = { ctx ->
            SurfaceView(ctx).apply {
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(h: SurfaceHolder) { runCatching { playerState.player.setDisplay(h) } }
                    override fun surfaceChanged(h: SurfaceHolder, format: Int, w: Int, hgt: Int) = Unit
                    override fun surfaceDestroyed(h: SurfaceHolder) { runCatching { playerState.player.setDisplay(null) } }
                })
            }
        },
        modifier = modifier,
    )
}
