/*
 * Asks the platform for a folder and appends it to the document folder list, saved through
 * saveDocSettings. Cancelling the picker returns without saving.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.DocIndexInfo
import com.ixratix.jixunying.model.DocSettings

/** 选要收录的文件夹，并把它加进 DocSettings.folders。 */
internal suspend fun pickDocFolder(
    platform: Platform,
    settings: DocSettings,
    info: DocIndexInfo,
    ctl: AppController,
) {
    val picked = platform.pickFolder("选择要收录的文件夹") ?: return
    // folders 为空时，先以除微信根以外的索引根为底，再追加新选的文件夹
    val base = settings.folders.ifEmpty { info.roots.filterNot { it in info.weixinRoots } }
    // distinct drops a folder that is already listed and keeps the first-seen order.
    val next = (base + picked).distinct()
    saveDocSettings(ctl) { it.copy(folders = next) }
}
