/*
 * Hands a pending conversation id to the controller once state can resolve it.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixratix.jixunying.model.AppState

/** 应用待切会话：命中则置空 + 切会话；未命中且有远端未切换时先切远端(成功则保留待重试，失败则置空并提示)；否则置空。 */
fun applyPendingConv(ctl: AppController, pendingConv: MutableState<String?>, state: State<AppState>) {
    // If no conversations are loaded yet, nothing changes, so the id waits for a later call.
    val want = pendingConv.value ?: return
    if (state.value.conversation(want) != null) { pendingConv.value = null; ctl.sidebarTab = SidebarTab.CODE; ctl.openConversation(want) }
    else if (state.value.conversations.isNotEmpty()) {
        // A null result from switchToRemote counts as success; any other value is shown as the
        // failure message.
        if (ctl.hub.remote.value != null && !ctl.remoteMode) { val warn = ctl.hub.switchToRemote(); if (warn != null) { pendingConv.value = null; ctl.toast(warn) } }
        else pendingConv.value = null
    }
}
