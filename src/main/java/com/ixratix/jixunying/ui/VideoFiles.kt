/*
 * Shared in-memory maps, keyed by string, for video paths and thumbnails.
 */
package com.ixratix.jixunying.ui

import androidx.compose.ui.graphics.ImageBitmap

/** 视频文件路径与缩略图的缓存。 */
object VideoFiles {
    val paths = HashMap<String, String>()
    val thumbs = HashMap<String, ImageBitmap?>()
}
