/*
 * Reads the log from the local backend, hands it to the platform to save, and clears the busy flag
 * on every exit path.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableState
import com.ixratix.jixunying.model.Command

/** 「导出」：从本机后端拿日志，交给平台让用户另存。 */
internal suspend fun logCardExportLog(
    controller: AppController,
    platform: Platform,
    busy: MutableState<Boolean>,
) {
    val r = controller.hub.local.call(Command.ReadLog)
    if (!r.ok) {
        controller.toast(r.message)
        busy.value = false
        return
    }
    // On success the result message holds the file name rather than a status, and data holds the
    // log text.
    val name = r.message
    val saved = platform.saveFile(name, r.data.encodeToByteArray())
    if (saved) controller.toast("已保存《$name》")
    busy.value = false
}
