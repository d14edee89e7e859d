/*
 * Maps Ctrl or Meta key-down shortcuts to AppController state changes on desktop layouts,
 * returning true only when a shortcut handled the event.
 */
package com.ixratix.jixunying.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * 全局键盘快捷键（Ctrl/⌘ + 键），仅桌面宽布局生效。
 * 手机窄屏不启用。
 */
internal class KeyShortcutHandler(
    private val isDesk: Boolean,
    private val ctl: AppController,
    private val plat: Platform,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only a plain Ctrl/Meta chord on key-down counts; Shift or Alt combinations, key-up
        // events and narrow layouts pass through unhandled.
        if (!isDesk || e.type != KeyEventType.KeyDown || !(e.isCtrlPressed || e.isMetaPressed) || e.isShiftPressed || e.isAltPressed) return false
        return when (e.key) {
            Key.N -> { ctl.settingsTab = null; ctl.page = null; ctl.showNewChat = true; true }
            Key.K -> { ctl.sidebarCollapsed = false; ctl.searchTick++; true }
            // The collapsed state is saved as pref "1"; expanding writes null for the pref
            // instead.
            Key.B -> { ctl.sidebarCollapsed = !ctl.sidebarCollapsed; plat.setPref("sidebar.collapsed", if (ctl.sidebarCollapsed) "1" else null); true }
            Key.Comma -> { ctl.openSettings(); true }
            // Find opens only when a conversation is selected and no settings tab or page is
            // shown; otherwise the key stays unhandled.
            Key.F -> if (ctl.currentConvId != null && ctl.settingsTab == null && ctl.page == null) { ctl.findOpen = true; true } else false
            else -> false
        }
    }
}
