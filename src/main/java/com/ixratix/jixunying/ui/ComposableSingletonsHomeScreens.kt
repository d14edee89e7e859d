/*
 * Holds a menu icon lambda, with a content description for accessibility, and three RowScope text
 * labels, each an internal var that callers pass as slot content.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsHomeScreens {
  internal var menuIcon: @Composable () -> Unit =
    { ->
      Icon(Icons.Rounded.Menu, contentDescription = "菜单")
    }

  internal var firstSeeWhatItDoesText: @Composable (RowScope.() -> Unit) =
    { ->
      Text("先看看这个应用能做什么 ›")
    }

  internal var pickMembersText: @Composable (RowScope.() -> Unit) =
    { ->
      Text("自己挑成员…")
    }

  /**
   * Only this label uses the subtle color; the other two keep Text's default color.
   */
  internal var whatItDoesText: @Composable (RowScope.() -> Unit) =
    { ->
      Text("这个应用能做什么 ›", color = Ext.c.subtle)
    }
}
