/*
 * Moves a platform conversation-open request into pendingConv for applyPendingConv to resolve.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** 采纳"跳会话"请求入 pendingConv，并清除该请求。 */
fun syncConvRequest(convRequest: State<String?>, platform: Platform, pendingConv: MutableState<String?>) {
    val want = convRequest.value ?: return
    pendingConv.value = want
    // Cleared so the same request isn't adopted again.
    platform.clearOpenConvRequest()
}
