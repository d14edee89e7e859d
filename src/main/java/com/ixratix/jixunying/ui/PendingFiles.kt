/*
 * Shows the files a user has picked to send and uploads each one in the background. startUpload
 * adds a PendingFile to the shared SnapshotStateList right away. It then starts two coroutines on
 * the given scope: one builds a preview frame for images and videos, and one uploads the bytes and
 * records the attachment or the failure on the PendingFile. PendingStrip redraws from that same
 * list, showing a thumbnail tile, a local-file box or a document chip for each entry, with live
 * progress when the backend is a RemoteBackend. drop cancels the upload job and removes the entry;
 * the upload coroutine checks the list afterwards, so a removed file never reports a failure.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.client.RemoteBackend
import com.ixratix.jixunying.model.Attachment
import com.ixratix.jixunying.model.AttachmentKind
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 是否存在仍在上传中的附件 */
fun List<PendingFile>.anyUploading(): Boolean = any { it.uploading }

/**
 * Matches on a "video/" MIME prefix or on the lowercased extension; a name without a dot gives ""
 * as its extension, so only the MIME type can match then.
 */
private fun isVideo(f: PickedFile) =
    f.mime.startsWith("video/") || f.name.substringAfterLast('.', "").lowercase() in Attachment.VIDEO_EXTS

/**
 * Same test as isVideo, but against a fixed list of image extensions; the video test runs first in
 * startUpload, so a file matching both counts as video.
 */
private fun isImage(f: PickedFile) =
    f.mime.startsWith("image/") || f.name.substringAfterLast('.', "").lowercase() in
        setOf("png", "jpg", "jpeg", "webp", "gif", "bmp", "heic", "heif")

/** 把一个选取来的文件加进待发列表：图片/视频立刻拿一帧预览，同时开始上传。 */
fun startUpload(
    scope: CoroutineScope,
    ctl: AppController,
    platform: Platform,
    pending: SnapshotStateList<PendingFile>,
    f: PickedFile,
    keepPath: String = "",
) {
    val video = isVideo(f)
    // The entry is added before any work starts, so the strip shows it at once; keepPath is stored
    // as the path that the local-file box displays.
    val pf = PendingFile(name = f.name, video = video, path = keepPath)
    pending.add(pf)
    // The preview runs in parallel with the upload; runCatching turns any decode or thumbnail
    // error into a null preview instead of failing the upload.
    if (video || isImage(f)) scope.launch {
        // 图片在 Default 解码，视频就地抽第一帧
        pf.preview = runCatching {
            if (video) {
                // Desktop 上有真实本机 path 就直接用，否则把 bytes 落盘一份再抽帧
                val src = f.path.takeIf { it.isNotBlank() && platform.isDesktop && platform.fileExists(it) }
                    ?: platform.cacheFile("pick-${f.bytes.size}-${f.name}", f.bytes)
                // cacheFile may return null, and then the video simply has no preview.
                src?.let { platform.videoThumb(it) }
            } else withContext(Dispatchers.Default) { platform.decodeImage(f.bytes) }
        }.getOrNull()
    }
    // The job is kept on the entry so drop can cancel the upload.
    pf.job = scope.launch {
        val att = try {
            ctl.backend.upload(f.name, f.mime, f.bytes)
        } catch (e: CancellationException) {
            // Cancellation from drop is rethrown so the coroutine ends instead of being treated as
            // a failed upload.
            throw e
        } catch (e: Throwable) {
            null
        }
        // 上传期间用户可能点了 × 把它移走；此时别弹"上传失败"，直接收手。
        if (pf !in pending) return@launch
        // A null attachment from the catch above is the only failure signal: failed is set and the
        // user is told by name.
        pf.att = att; pf.failed = att == null
        if (att == null) ctl.toast("「${f.name}」上传失败")
    }
}

private fun drop(pending: SnapshotStateList<PendingFile>, p: PendingFile) {
    // Cancelling first stops the transfer; the list removal then makes any late result exit at the
    // membership check in startUpload.
    p.job?.cancel()           // 真正停掉上传，别留着大文件在后台跑到结束
    pending.remove(p)
}

/** 图片/视频缩略图右上角的移除按钮：半透明黑底圆形里放一个 Icon。 */
@Composable
private fun CornerClose(modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier.padding(3.dp).size(20.dp).clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.6f)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Rounded.Close, "移除", Modifier.size(12.dp), tint = Color.White)
    }
}

/**
 * 待发附件区：横向滚动。图片/视频是方形缩略图（上传中显示进度、失败显示红警），
 * 本地附件和文档是胶囊，都带 × 移除。
 */
@Composable
fun PendingStrip(ctl: AppController, pending: SnapshotStateList<PendingFile>) {
    // An empty list renders nothing, so no bottom padding or scroll row is left behind.
    if (pending.isEmpty()) return
    // 上传进度（仅 RemoteBackend 有；其余为空）
    val progress = (ctl.backend as? RemoteBackend)?.uploads?.collectAsState()?.value ?: emptyMap()
    Row(
        Modifier.horizontalScroll(rememberScrollState()).padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        pending.forEach { p ->
            key(p) {
                // 预览没拿到、但上传成功后已是图片附件 → 按 id 取一次
                val a = p.att
                // A missing local preview falls back to loading the uploaded image by attachment
                // id once the upload has finished.
                val bitmap = p.preview ?: if (a?.kind == AttachmentKind.IMAGE) rememberImage(ctl, a.id) else null
                // 本地附件：走文件框，显示名 + 原路径
                if (p.local) {
                    Row(
                        Modifier.clip(RoundedCornerShape(10.dp))
                            .border(1.dp, Ext.c.border, RoundedCornerShape(10.dp))
                            .padding(start = 10.dp, top = 6.dp, end = 2.dp, bottom = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.AttachFile, null, Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(6.dp))
                        Column(Modifier.widthIn(max = 260.dp)) {
                            Text(p.name, style = MaterialTheme.typography.bodySmall,
                                maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                            Text(p.path, style = MaterialTheme.typography.labelSmall, color = Ext.c.subtle,
                                maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                        }
                        // Remembered per list and entry, so the click lambda keeps its identity
                        // across recompositions.
                        val drop = remember(pending, p) { { drop(pending, p) } }
                        IconButton(onClick = drop, Modifier.size(22.dp)) {
                            Icon(Icons.Rounded.Close, "移除（不发送）", Modifier.size(14.dp))
                        }
                    }
                } else if (bitmap != null || (a != null && a.kind == AttachmentKind.IMAGE) || (p.video && a == null)) {
                Box(
                    Modifier.size(58.dp).clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.TopStart,
                ) {
                    if (bitmap != null) Image(
                        bitmap, p.name, Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // Only one overlay is drawn: uploading wins over failed, and the play badge
                    // shows only for a settled video.
                    if (p.uploading) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)),
                        contentAlignment = Alignment.Center) {
                        // Percent is truncated: a fraction of 0.426 shows "42%"; zero or a missing
                        // entry shows the spinner instead.
                        val pct = progress[p.name]
                        // 有真实百分比就显示，否则回退转圈
                        if (pct != null && pct > 0f) Text(
                            "${(pct * 100).toInt()}%", color = Color.White, fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall,
                        ) else CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    }
                    else if (p.failed) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)),
                        contentAlignment = Alignment.Center) {
                        Icon(Icons.Rounded.ErrorOutline, "上传失败", Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.error)
                    }
                    else if (p.video) Box(
                        Modifier.align(Alignment.Center).size(22.dp).clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.5f)),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Rounded.PlayArrow, null, Modifier.size(16.dp), tint = Color.White) }
                    // Drawn last inside the Box, so the close button sits above the image and
                    // overlays and stays clickable.
                    val drop = remember(pending, p) { { drop(pending, p) } }
                    CornerClose(Modifier.align(Alignment.TopEnd), drop)
                }
                } else {
                    // 其余文档/音频等：上传中显示状态胶囊，上传完成后复用消息附件框
                    val drop = remember(pending, p) { { drop(pending, p) } }
                    // The status chip covers both uploading and failed entries; once an attachment
                    // exists, the same DocChip used for message attachments takes over.
                    if (a == null) Row(
                            Modifier.clip(RoundedCornerShape(10.dp))
                                .border(1.dp, Ext.c.border, RoundedCornerShape(10.dp))
                                .padding(start = 10.dp, top = 6.dp, end = 2.dp, bottom = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // 状态图标：失败/上传中各显
                            if (p.failed) Icon(Icons.Rounded.ErrorOutline, null, Modifier.size(14.dp),
                                tint = MaterialTheme.colorScheme.error)
                            else {
                                // Same rule as the tile: a positive fraction shows a percent
                                // label, anything else the spinner.
                                val pct = progress[p.name]
                                if (pct != null && pct > 0f) Text("${(pct * 100).toInt()}%",
                                    color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                                else CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                            }
                            Spacer(Modifier.width(6.dp))
                            Text(
                                p.name, style = MaterialTheme.typography.bodySmall, softWrap = false,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.widthIn(max = 200.dp),
                            )
                            IconButton(onClick = drop, Modifier.size(22.dp), content = ComposableSingletonsPendingFiles.removeIcon)
                        }
                    else DocChip(a, drop)
                }
            }
        }
    }
}
