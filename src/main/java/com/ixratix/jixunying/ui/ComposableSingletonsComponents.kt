package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/*
 * Fixed composable content that is built once and shared.
 */
object ComposableSingletonsComponents {

  // Row content that draws nothing.
  internal val emptyRowContent: @Composable RowScope.() -> Unit = {
  }

  /**
   * The string is the icon's content description for accessibility; size and tint are fixed here,
   * so every caller gets an 18.dp icon.
   */
  internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Close, "关闭", Modifier.size(18.dp), Ext.c.subtle)
  }
}
