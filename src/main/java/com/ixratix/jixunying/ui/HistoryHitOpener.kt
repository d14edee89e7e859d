/*
 * Click handler for a history search hit.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.HistoryHit

// 打开该命中所在会话并对准原始消息
internal class HistoryHitOpener(
    private val ctl: AppController,
    private val h: HistoryHit,
    private val onNavigate: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The focus id is set before the conversation is opened, so it is already in place when
        // opening happens.
        ctl.focusMessageId = h.messageId
        ctl.openConversation(h.convId)
        onNavigate()
    }
}
