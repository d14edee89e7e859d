/*
 * Decodes the file's base64 payload and saves it under its own name, with a toast only when saving
 * succeeds.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.ExportedFile

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/** 导出的文件：先把 base64 解成字节，再交给平台保存；存成了就提示一声。 */
@OptIn(ExperimentalEncodingApi::class)
suspend fun exportFile(platform: Platform, f: ExportedFile, ctl: AppController) {
    val bytes = Base64.decode(f.base64)
    if (platform.saveFile(f.name, bytes)) ctl.toast("已保存《${f.name}》")
}
