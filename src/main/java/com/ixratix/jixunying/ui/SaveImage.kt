/*
 * Fetches an attachment's bytes from the backend and hands them to the platform to save; a null
 * fetch returns with no toast.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.Attachment

// 保存原图：从后端取字节，交给平台保存，成功后提示。
internal suspend fun saveImage(ctl: AppController, cur: Attachment, platform: Platform) {
    val bytes = ctl.backend.fileBytes(cur.id) ?: return
    if (platform.saveFile(cur.name, bytes)) ctl.toast("已保存")
}
