/*
 * Asks the backend for an agent's status and stores the success flag and the reply text.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableState
import com.ixratix.jixunying.model.Command

// 检查代理助手状态
suspend fun checkAgentStatus(ctl: AppController, agent: String, status: MutableState<String?>, ok: MutableState<Boolean?>) {
    // Status stays null while the call is pending.
    status.value = null
    val r = ctl.backend.call(Command.AgentStatus(agent))
    ok.value = r.ok
    status.value = r.data.ifBlank { r.message }
}
