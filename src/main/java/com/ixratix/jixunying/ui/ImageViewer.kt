/*
 * Shows attachment images full screen in a dialog, one pager page per image, with a title bar for
 * the name, a counter, saving and closing. Each page is a ZoomableImage that loads its bitmap
 * through ImageCache and keeps its own scale and offset, which three pointer handlers and a
 * graphics layer share. Every zoom change goes through setScale, which clamps the scale and
 * recentres the image at 1x. On desktop, arrow buttons drive the pager because swiping is not
 * available there.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ixratix.jixunying.model.Attachment
import kotlinx.coroutines.launch

/** 看大图：左右翻、捏合 / 滚轮 / 双击缩放，可存原图。 */
@Composable
fun ImageViewer(ctl: AppController, images: List<Attachment>, start: Int, onClose: () -> Unit) {
    // Opens on the start page; the page count follows images.size.
    val pager = rememberPagerState(start) { images.size }
    val scope = rememberCoroutineScope()
    val platform = LocalPlatform.current
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // getOrNull keeps the title bar from failing if the current page is outside the
                // list.
                val cur = images.getOrNull(pager.currentPage)
                Text(
                    (cur?.name ?: "") + if (images.size > 1) "（${pager.currentPage + 1}/${images.size}）" else "",
                    Modifier.weight(1f).padding(start = 8.dp), color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The save runs on the viewer's remembered scope, which is cancelled when the
                // viewer leaves composition.
                if (cur != null) TextButton({ scope.launch { saveImage(ctl, cur, platform) } }, content = ComposableSingletonsImageViewer.downloadButtonContent)
                IconButton(onClose, content = ComposableSingletonsImageViewer.closeIcon)
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                HorizontalPager(pager, Modifier.fillMaxSize()) { page -> ZoomableImage(ctl, images[page], onClose) }
                // 桌面没有滑动手势，给两颗翻页键。
                if (platform.isDesktop && images.size > 1) {
                    // Each arrow is hidden at its end of the list, so the first page has no left
                    // arrow and the last has no right arrow.
                    if (pager.currentPage > 0) IconButton({ scope.launch { scrollToPreviousPage(pager) } }, Modifier.align(Alignment.CenterStart)) {
                        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, "上一张", tint = Color.White)
                    }
                    if (pager.currentPage < images.size - 1) IconButton({ scope.launch { scrollToNextPage(pager) } }, Modifier.align(Alignment.CenterEnd)) {
                        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, "下一张", tint = Color.White)
                    }
                }
            }
        }
    }
}

@Composable
private fun ZoomableImage(ctl: AppController, a: Attachment, onClose: () -> Unit) {
    // 原图解一次就记在 ImageCache 里，翻回来不再取。
    val img by produceState(ImageCache.get(a.id), a.id) {
        // Fetches only on a cache miss; missing bytes or a failed decode leave null, so the
        // spinner stays.
        if (value == null) value = ctl.backend.fileBytes(a.id)?.let { ctl.platform.decodeImage(it) }?.also { ImageCache.put(a.id, it) }
    }
    // Keyed on the attachment id, so each image opens at 1x with no offset; the box size is not
    // keyed because it only tracks layout.
    val scale = remember(a.id) { mutableFloatStateOf(1f) }
    val offset = remember(a.id) { mutableStateOf(Offset.Zero) }
    val box = remember { mutableStateOf(IntSize.Zero) }
    // Scale is clamped to 1..5; at 1x the offset resets so the image is centred again. For
    // example, 7 with offset o gives 5 with o kept, and 0.5 gives 1 with a zero offset.
    val setScale: (Float, Offset) -> Unit = { s, o ->
        scale.floatValue = s.coerceIn(1f, 5f)
        offset.value = if (scale.floatValue <= 1f) Offset.Zero else o
    }
    val zoomTo: (Float) -> Unit = { setScale(it, Offset.Zero) }
    // Each pointer handler is keyed on the id so it restarts for a new image; the tap handler uses
    // the measured box size to place its zoom.
    Box(
        Modifier.fillMaxSize().onSizeChanged { box.value = it }
            .pointerInput(a.id) { awaitEachGesture { zoomPanGestures(scale, offset, setScale) } }
            .pointerInput(a.id) { awaitPointerEventScope { scrollZoomGestures(scale, zoomTo) } }
            .pointerInput(a.id) { zoomableTapGestures(scale, box, setScale, zoomTo, onClose) },
        contentAlignment = Alignment.Center,
    ) {
        val b = img
        if (b == null) CircularProgressIndicator(color = Color.White)
        else Image(b, a.name, Modifier.fillMaxSize().graphicsLayer {
            scaleX = scale.floatValue; scaleY = scale.floatValue
            translationX = offset.value.x; translationY = offset.value.y
        })
    }
}
