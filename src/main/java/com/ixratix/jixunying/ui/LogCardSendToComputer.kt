/*
 * Reads the local log and sends it, tagged with this device's name, over the remote connection. It
 * then shows one toast and clears the busy flag.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableState
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.CommandResult

/**
 * 「发给电脑」：从本机后端拿到日志，经远端连接发给电脑。电脑没连上就说没连上。
 */
internal suspend fun logCardSendToComputer(
    controller: AppController,
    platform: Platform,
    busy: MutableState<Boolean>,
) {
    val mine = controller.hub.local.call(Command.ReadLog)
    // A failed local read becomes the outcome itself, and a null remote becomes a not-connected
    // failure, so a single toast covers all three cases.
    val out = if (!mine.ok) mine else {
        val remote = controller.hub.remote.value
        remote?.call(Command.SaveDeviceLog(platform.deviceName, mine.data))
            ?: CommandResult(false, "电脑没连上")
    }
    val head = if (out.ok) "发给电脑了：" else "没发成："
    controller.toast(head + out.message)
    busy.value = false
}
