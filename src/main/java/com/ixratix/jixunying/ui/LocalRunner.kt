/*
 * Runs a command through hub.local in the given scope and routes the result. A supplied callback
 * receives it, otherwise a failure toasts its message.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.CommandResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 本地命令执行：走 hub.local，结果交给 onResult；没有回调时失败弹错误消息、成功弹 okToast。 */
internal class LocalRunner(val ctl: AppController, val scope: CoroutineScope) {
    fun run(c: Command, okToast: String? = null, onResult: ((CommandResult) -> Unit)? = null) {
        scope.launch {
            val r = ctl.hub.local.call(c)
            // With a callback, neither toast fires, so the callback must report failures itself.
            if (onResult != null) onResult(r)
            else if (!r.ok) ctl.toast(r.message)
            else if (okToast != null) ctl.toast(okToast)
        }
    }
}
