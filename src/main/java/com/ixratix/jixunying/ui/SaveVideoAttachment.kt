/*
 * Fetches an attachment's bytes by id from the backend and saves them under the attachment's name.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.client.Backend
import com.ixratix.jixunying.model.Attachment

/** 保存视频附件：从后端取文件内容，再交给平台保存。 */
suspend fun saveVideoAttachment(ctl: AppController, a: Attachment, p: Platform) {
    val data = ctl.backend.fileBytes(a.id)
    if (data == null) { ctl.toast("文件没取过来：网络不好或电脑没开，再点一次"); return }
    // The confirmation appears only when saveFile returns true.
    if (p.saveFile(a.name, data)) ctl.toast("已保存《${a.name}》")
}
