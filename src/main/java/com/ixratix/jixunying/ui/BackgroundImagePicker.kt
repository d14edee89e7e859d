/*
 * Lets the user pick a file, uploads the first one through the local hub, and on success commits a
 * copy of the draft switched to IMAGE mode with the new id; a failed upload shows a toast.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableState
import com.ixratix.jixunying.model.AppBackground
import com.ixratix.jixunying.model.BgMode

// 背景「选一张图」：取挑中的第一张，上传成功就切到 IMAGE 模式并提交。
internal suspend fun pickBackgroundImage(
    platform: Platform, ctl: AppController,
    draft: MutableState<AppBackground>, busy: MutableState<Boolean>,
    commit: (AppBackground) -> Unit,
) {
    val f = platform.pickFiles(true).firstOrNull()
    // If nothing was picked, clear busy here, because the early return skips the reset at the end.
    if (f == null) { busy.value = false; return }
    // A blank MIME type falls back to image/jpeg.
    val a = ctl.hub.local.upload(f.name, f.mime.ifBlank { "image/jpeg" }, f.bytes)
    if (a != null) commit(draft.value.copy(mode = BgMode.IMAGE, imageId = a.id))
    else ctl.toast("图片存不进去")
    busy.value = false
}
