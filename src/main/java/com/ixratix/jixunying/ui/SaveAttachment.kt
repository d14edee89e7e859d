/*
 * Fetches attachment bytes from the backend and saves them; a failed fetch only shows a toast
 * asking to retry.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.Attachment

suspend fun saveAttachment(ctl: AppController, a: Attachment, platform: Platform) {
    val bytes = ctl.backend.fileBytes(a.id) ?: run { ctl.toast("文件没取过来：网络不好或电脑没开，再点一次"); return }
    if (platform.saveFile(a.name, bytes)) ctl.toast("已保存《${a.name}》")
}
