/*
 * Starts the update download, over the chosen route when one is set, and toasts the message on
 * failure.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableState

import com.ixratix.jixunying.client.Backend
import com.ixratix.jixunying.model.Command

/** 一键更新：下载最新安装包；指定了线路时走该线路，失败时弹出原因。 */
suspend fun startUpdateDownload(b: Backend, updDownloadRoute: MutableState<String>, ctl: AppController) {
    // An empty route selects the default UpdateDownload command.
    val r = b.call(if (updDownloadRoute.value.isEmpty()) Command.UpdateDownload else Command.UpdateDownloadVia(updDownloadRoute.value))
    if (!r.ok) ctl.toast(r.message)
}
