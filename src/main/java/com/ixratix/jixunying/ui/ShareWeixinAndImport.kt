/*
 * Requests a Weixin share, trying WeixinShareAll first and then WeixinShare, and imports the
 * shared data through the controller.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableState

import com.ixratix.jixunying.client.RemoteBackend
import com.ixratix.jixunying.model.Command

/** 先请求全部分享，失败时退回普通分享；成功后导入，结束时清除忙碌标记。 */
suspend fun shareWeixinAndImport(pa: RemoteBackend, ctl: AppController, busy: MutableState<Boolean>) {
    var shared = pa.call(Command.WeixinShareAll)
    // 降级：全部分享失败时改用普通分享
    if (!shared.ok) shared = pa.call(Command.WeixinShare)
    // Both attempts failed, so busy is cleared here because no import will run to clear it.
    if (!shared.ok) { busy.value = false; ctl.toast(shared.message); return }
    ctl.run(Command.WeixinImport(shared.data), onDone = { busy.value = false })
}
