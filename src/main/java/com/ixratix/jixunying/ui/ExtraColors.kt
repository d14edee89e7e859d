/*
 * Holds extra theme colors beyond the Material color scheme: sidebar, chat bubble, border, code
 * background and status colors.
 */
package com.ixratix.jixunying.ui

import androidx.compose.ui.graphics.Color

data class ExtraColors(
    val sidebar: Color, val sidebarSelected: Color, val userBubble: Color,
    val onUserBubble: Color, val border: Color, val subtle: Color,
    val codeBg: Color, val success: Color, val warning: Color,
    val canvas: Color,
)
