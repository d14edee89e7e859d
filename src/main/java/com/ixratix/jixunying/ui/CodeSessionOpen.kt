/*
 * Click handler that opens the given conversation through the controller, then runs the navigation
 * callback.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.Conversation

internal class CodeSessionOpen(
    private val ctl: AppController,
    private val c: Conversation,
    private val onNavigate: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        ctl.openConversation(c.id)
        onNavigate()
    }
}
