/*
 * Asks the platform to install the downloaded package, then clears busy and toasts any returned
 * message.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableState

import com.ixratix.jixunying.model.UpdateInfo
import com.ixratix.jixunying.model.UpdateState

/** 安装已下载的更新包；平台返回提示文字时弹出。 */
suspend fun installDownloadedUpdate(p: Platform, up: UpdateState, info: UpdateInfo, ctl: AppController, busy: MutableState<Boolean>) {
    val action = p.installUpdate(up.downloaded, info.kind, info.version)
    // Runs after installUpdate returns, so busy spans the whole install call.
    busy.value = false
    if (action != null) ctl.toast(action)
}
