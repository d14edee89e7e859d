/*
 * Tracks one pending attachment through upload. att, failed and preview are backed by Compose
 * state, so UI reading them recomposes when they change.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap

import com.ixratix.jixunying.model.Attachment

import kotlinx.coroutines.Job

/** 待发附件中的一项。
 *  非 local、att = null 且 !failed 表示还在上传；failed = 上传失败。
 *  local 的条目不走上传。 */
class PendingFile(
    val name: String,
    att: Attachment? = null,
    failed: Boolean = false,
    val path: String = "",
    val local: Boolean = false,
    val video: Boolean = false,
) {
    var att: Attachment? by mutableStateOf(att)
    var failed: Boolean by mutableStateOf(failed)
    var preview: ImageBitmap? by mutableStateOf(null)   // 本机缩略图
    var job: Job? = null                                // 上传协程
    /**
     * Derived rather than stored: a non-local item counts as uploading until att is set or failed
     * becomes true.
     */
    val uploading: Boolean get() = !local && att == null && !failed
}
