/*
 * Shows video and audio attachments as tappable cards and plays them in a full-window dialog.
 * VideoCard and AudioChip each keep an `open` flag that composes VideoPlayerDialog while it is
 * true. localVideoPath finds a file on this device in one of three ways: a path remembered in
 * VideoFiles.paths, the attachment's saved path on the local backend, or bytes fetched from the
 * backend and written to a cache file named by cacheName. Whatever it finds is remembered for the
 * next call. The dialog first resolves that path, then opens it in the player. On a player error
 * it tries one converted copy before showing a failure message, and download progress from
 * backend.downloads is shown as a percentage while the file is still being fetched.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import io.github.kdroidfilter.composemediaplayer.InitialPlayerState
import io.github.kdroidfilter.composemediaplayer.VideoPlayerSurface
import io.github.kdroidfilter.composemediaplayer.rememberVideoPlayerState
import com.ixratix.jixunying.model.Attachment
import kotlinx.coroutines.launch

/**
 * Video tile with a thumbnail, a centre badge and a name/size caption along the bottom edge;
 * tapping it opens the player dialog.
 */
@Composable
fun VideoCard(ctl: AppController, a: Attachment, large: Boolean = false) {
    val platform = LocalPlatform.current
    var open by remember { mutableStateOf(false) }
    val downloads by ctl.backend.downloads.collectAsState()
    // Download fraction for this attachment, or null when no download is tracked; 0.437 shows as
    // "43%" in place of the play icon.
    val pct = downloads[a.id]
    // Checked by identity, so only the hub's own local backend counts; on any other backend no
    // thumbnail is made, which keeps localVideoPath from fetching a whole video just to draw one.
    val local = ctl.backend === ctl.hub.local
    // Starts from the cached thumbnail and restarts when the id or `local` changes. It returns
    // early if a thumbnail is already cached or the backend is not local. A non-null result is
    // stored in VideoFiles.thumbs so later cards reuse it; a null result leaves only the dark
    // background.
    val thumb by produceState(VideoFiles.thumbs[a.id], a.id, local) {
        if (value != null || !local) return@produceState
        val path = localVideoPath(ctl, platform, a) ?: return@produceState
        value = platform.videoThumb(path)?.also { VideoFiles.thumbs[a.id] = it }
    }
    // Height follows a 16:9 ratio: 240dp gives 135dp and 320dp gives 180dp.
    val w = if (large) 320.dp else 240.dp
    Box(
        Modifier
            .width(w)
            .height(w * 9f / 16f)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF111318))
            .border(1.dp, Ext.c.border, RoundedCornerShape(12.dp))
            .clickable { open = true },
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local val because a delegated property cannot be smart-cast to non-null.
        val t = thumb
        if (t != null) {
            Image(t, a.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Box(
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.5f)),
            contentAlignment = Alignment.Center,
        ) {
            if (pct != null) {
                Text(
                    "${(pct * 100).toInt()}%",
                    color = Color.White,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
            } else {
                Icon(Icons.Rounded.PlayArrow, "播放", Modifier.size(30.dp), tint = Color.White)
            }
        }
        // Blank parts are dropped, so a blank name or size leaves no dangling " · " separator.
        Text(
            listOf(a.name, formatSize(a.size)).filter { it.isNotBlank() }.joinToString(" · "),
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // Composed outside the tile; the close callback clears `open`, which removes the dialog.
    if (open) VideoPlayerDialog(ctl, a) { open = false }
}

/**
 * 音频附件的小条：显示文件名、时长、大小和听写字数，点开用和视频同一个播放窗口。
 */
@Composable
fun AudioChip(ctl: AppController, a: Attachment) {
    var open by remember { mutableStateOf(false) }
    Row(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, Ext.c.border, RoundedCornerShape(12.dp))
            .clickable { open = true }
            .padding(start = 8.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(Color(0xFF0EA5E9)),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Rounded.PlayArrow, "播放", Modifier.size(22.dp), tint = Color.White) }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.width(200.dp)) {
            Text(a.name, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // 有时长就按分、秒显示。
            val dur = a.seconds.takeIf { it > 0 }?.let { if (it >= 60) "${it / 60} 分 ${it % 60} 秒" else "$it 秒" }
            // 有听写字数就带上。
            val words = a.textChars.takeIf { it > 0 }?.let { "听写 $it 字" }
            // Size is always included while duration and word count drop out when zero; 125
            // seconds with no transcript gives "2 分 5 秒 · <size>".
            val info = listOfNotNull(dur, formatSize(a.size), words).joinToString(" · ")
            Text(info, style = MaterialTheme.typography.labelSmall, color = Ext.c.subtle, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
    // Audio reuses the same dialog; inside it, `isAudio` swaps the picture for a music-note
    // placeholder and hides fullscreen.
    if (open) VideoPlayerDialog(ctl, a) { open = false }
}

/** 这条视频在本机上的位置：记下过的路径、本机存的那份，或者现拉一份缓存下来。 */
private suspend fun localVideoPath(ctl: AppController, platform: Platform, a: Attachment): String? {
    // A remembered path is returned at once; on desktop it must still exist on disk, while on
    // other platforms it is used without that check.
    VideoFiles.paths[a.id]?.takeIf { !platform.isDesktop || platform.fileExists(it) }?.let { return it }
    // The saved path is used only on the local backend and only if the file exists. Otherwise the
    // bytes are fetched and cached, and a null from fileBytes makes the whole result null.
    val path = (if (ctl.backend === ctl.hub.local && a.savedPath.isNotEmpty() && platform.fileExists(a.savedPath)) a.savedPath else null)
        ?: ctl.backend.fileBytes(a.id)?.let { platform.cacheFile(cacheName(a), it) }
    // Remembering the path lets reopening the dialog, or building a thumbnail, skip the fetch.
    path?.let { VideoFiles.paths[a.id] = it }
    return path
}

private fun cacheName(a: Attachment): String {
    // With no dot the extension defaults to "mp4", and a trailing dot is caught by ifBlank. For id
    // 42, "Clip.MOV" gives "42.mov" while "clip" and "clip." both give "42.mp4".
    val ext = a.name.substringAfterLast('.', "mp4").lowercase().ifBlank { "mp4" }
    // 按 id 命名，同名不同片子不会撞。
    return "${a.id}.$ext"
}

/**
 * Full-window player: resolves the file, plays it, retries once through a converted copy, and
 * offers system-player, save, share and close actions.
 */
@Composable
fun VideoPlayerDialog(ctl: AppController, a: Attachment, onClose: () -> Unit) {
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    val state = rememberVideoPlayerState()
    val downloads by ctl.backend.downloads.collectAsState()
    // Only used for the progress text shown while `path` is still null.
    val pct = downloads[a.id]
    /** 本机上拿到的片子路径；还没拿到时为 null。 */
    var path by remember { mutableStateOf<String?>(null) }
    // Failure message; once set, the picture and the control bar are hidden and the message is
    // shown instead.
    var failed by remember { mutableStateOf<String?>(null) }

    // Runs once per attachment id. It reuses an already resolved path and otherwise fetches one,
    // which may take as long as the download. PLAY starts playback as soon as the file opens.
    LaunchedEffect(a.id) {
        val p = path ?: localVideoPath(ctl, platform, a)
        if (p == null) {
            failed = "视频没取过来：网络不好或电脑没开，关掉再点一次"; return@LaunchedEffect
        }
        path = p
        state.openUri(p, InitialPlayerState.PLAY)
    }

    // Read on every recomposition and used as the key of the recovery effect below, so each new
    // error value restarts it.
    val err = state.error
    /** 正在转一份能放的拷贝。 */
    var converting by remember { mutableStateOf(false) }
    // Limits recovery to one conversion per dialog; a second error goes straight to the failure
    // message.
    var triedConvert by remember { mutableStateOf(false) }

    // 解不出来就转一份能放的拷贝再试一次；再不行就报错。
    LaunchedEffect(err) {
        // A null key, including the one produced by clearError, does nothing.
        if (err == null) return@LaunchedEffect
        val p = path
        // Conversion is skipped when no path was resolved or a conversion was already tried,
        // leaving only the failure message.
        if (p != null && !triedConvert) {
            triedConvert = true
            converting = true
            // The error is cleared only after the copy is made: clearing it changes this effect's
            // key, which would cancel the conversion.
            val fixed = platform.playableCopy(p)
            converting = false
            // A null copy means conversion failed, so control falls through to the failure
            // message.
            if (fixed != null) {
                state.clearError()
                state.openUri(fixed, InitialPlayerState.PLAY)
                return@LaunchedEffect
            }
        }
        // The error text is taken from after "message=" in err.toString() with a trailing ")"
        // removed, so "Error(message=bad codec)" gives "bad codec". With no "message=", "编码不支持" is
        // used.
        failed = "这台设备放不了这段视频（${err.toString().substringAfter("message=", "编码不支持").removeSuffix(")")}），可以用系统播放器打开"
    }

    // Both dismissal and the close button stop the player before onClose, so sound does not
    // continue after the dialog leaves.
    Dialog(
        onDismissRequest = {
            state.stop()
            onClose()
        },
        // 不用平台默认宽度，占满窗口。
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .padding(vertical = 8.dp),
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(a.name, Modifier.weight(1f).padding(start = 8.dp), color = Color.White, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // 拿到路径后可以交给系统播放器打开。
                val p = path
                // Pauses the in-app player first; a false result from openFile means nothing could
                // open the file and shows a toast.
                if (p != null) IconButton(onClick = {
                    state.pause()
                    if (!platform.openFile(p)) ctl.toast("没有能打开它的播放器")
                }, content = ComposableSingletonsVideoPlayer.openInSystemIcon)
                // 另存一份到手机 / 电脑上。
                IconButton(onClick = { scope.launch { saveVideoAttachment(ctl, a, platform) } }, content = ComposableSingletonsVideoPlayer.saveAsIcon)
                // Save and share run in the dialog's remembered scope, which is cancelled when the
                // dialog leaves composition.
                IconButton(onClick = { scope.launch { platform.shareMedia(a.id, a.name, a.mime, ctl.backend) } }) {
                    Icon(Icons.Rounded.Share, "分享", tint = Color.White)
                }
                IconButton(onClick = { state.stop(); onClose() }, content = ComposableSingletonsVideoPlayer.closeIcon)
            }
            // 画面占满剩下的空间，点一下切换播放/暂停。
            Box(
                Modifier.weight(1f).fillMaxWidth().clickable { if (state.isPlaying) state.pause() else state.play() },
                contentAlignment = Alignment.Center,
            ) {
                // 拿到文件且没出错才显示画面。
                if (path != null && failed == null) {
                    // Composed for audio too; the music-note column below is drawn over it.
                    VideoPlayerSurface(state, Modifier.fillMaxSize())
                }
                // 纯音频没有画面：中间放个音符图标和文件名。
                if (a.isAudio && failed == null && path != null) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Rounded.MusicNote, null, Modifier.size(96.dp), tint = Color.White.copy(alpha = 0.85f))
                        Spacer(Modifier.height(12.dp))
                        Text(
                            a.name,
                            color = Color.White,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(horizontal = 24.dp),
                        )
                    }
                }
                // A failure takes precedence over every overlay. Otherwise the branches are
                // checked in order: fetch progress, conversion, loading spinner, then a paused
                // play badge.
                failed?.let {
                    Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(it, color = Color.White, style = MaterialTheme.typography.bodyMedium)
                        path?.let { p -> TextButton(onClick = { if (!platform.openFile(p)) ctl.toast("没有能打开它的播放器") }, content = ComposableSingletonsVideoPlayer.openInSystemText) }
                    }
                } ?: run {
                    if (path == null) {
                        // 还没拿到文件：显示取文件的进度。
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator(color = Color.White)
                            Spacer(Modifier.height(8.dp))
                            // 0.25 shows "正在从电脑取 25%"; with no tracked download the text is
                            // "正在准备…".
                            Text(
                                pct?.let { "正在从电脑取 ${(it * 100).toInt()}%" } ?: "正在准备…",
                                color = Color.White.copy(alpha = 0.8f),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    } else if (converting) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator(color = Color.White)
                            Spacer(Modifier.height(8.dp))
                            Text("这段视频的格式要先转一下才能放，稍等…", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodySmall)
                        }
                    } else if (state.isLoading) {
                        CircularProgressIndicator(color = Color.White)
                    } else if (!state.isPlaying && state.hasMedia && !a.isAudio) {
                        // 停着时在画面中间显示播放键（纯音频不显示）。
                        Box(
                            Modifier.size(64.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.5f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Rounded.PlayArrow, "播放", Modifier.size(40.dp), tint = Color.White)
                        }
                    }
                }
            }
            // The control bar exists only while there is no failure, so failed media shows just
            // the message and the system-player button.
            if (failed == null) Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { if (state.isPlaying) state.pause() else state.play() }) {
                    Icon(
                        if (state.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        if (state.isPlaying) "暂停" else "播放",
                        tint = Color.White,
                    )
                }
                Text(state.positionText, color = Color.White, style = MaterialTheme.typography.labelSmall)
                // The slider works on a 0–1000 scale; dragging calls seekStart with each value and
                // releasing calls seekFinished.
                Slider(
                    value = state.sliderPos,
                    onValueChange = { state.seekStart(it) },
                    onValueChangeFinished = { state.seekFinished() },
                    valueRange = 0f..1000f,
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    colors = SliderDefaults.colors(
                        thumbColor = Color.White,
                        activeTrackColor = Color.White,
                        inactiveTrackColor = Color.White.copy(alpha = 0.3f),
                    ),
                )
                Text(state.durationText, color = Color.White, style = MaterialTheme.typography.labelSmall)
                // 纯音频没有画面可全屏。
                if (!a.isAudio) IconButton(onClick = { state.toggleFullscreen() }, content = ComposableSingletonsVideoPlayer.fullscreenIcon)
            }
        }
    }
}
