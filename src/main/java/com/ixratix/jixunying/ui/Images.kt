/*
 * Loads an image by id as a bitmap for composition through rememberImageFrom, which first checks
 * ImageCache and only on a miss fetches the bytes and decodes them off the main thread. The two
 * public helpers differ only in the backend they read from: the current one, or the local one from
 * the hub.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import com.ixratix.jixunying.client.Backend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 当前后端上的一张图（解码后进 ImageCache）。 */
@Composable
fun rememberImage(ctl: AppController, id: String): ImageBitmap? = rememberImageFrom(ctl.backend, ctl.platform, id)

/** 本机上的一张图（如背景图：遥控电脑时也取本机的）。 */
@Composable
fun rememberLocalImage(ctl: AppController, id: String): ImageBitmap? = rememberImageFrom(ctl.hub.local, ctl.platform, id)

@Composable
private fun rememberImageFrom(b: Backend, p: Platform, id: String): ImageBitmap? =
    produceState(ImageCache.get(id), b, id) {
        // On a cache hit the initial value already holds the bitmap, so nothing is fetched.
        if (value != null) return@produceState
        // Fetching and decoding run on Dispatchers.Default; a failure leaves null and caches
        // nothing.
        value = withContext(Dispatchers.Default) { b.fileBytes(id)?.let { p.decodeImage(it) } }?.also { ImageCache.put(id, it) }
    }.value
