/*
 * Holds ready-made composable lambdas, a menu icon and RowScope text labels, that callers pass as
 * slot content. Each is an internal var, so code in this module can replace one.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsGuideIndex {
  internal var menuIcon: @Composable () -> Unit =
    { ->
      Icon(Icons.Rounded.Menu, contentDescription = "菜单")
    }

  /**
   * The chapter count is read from Guide.advancedChapters each time the label composes, not when
   * this object is created.
   */
  internal var advancedChaptersText:
    @Composable
    (RowScope.() -> Unit) =
    { ->
      Text("进阶 ${Guide.advancedChapters.size} 章连着看")
    }

  internal var whatsNewText:
    @Composable
    (RowScope.() -> Unit) =
    { ->
      Text("这一版新加了什么")
    }

  internal var chapterFromStartText: @Composable (RowScope.() -> Unit) =
    { ->
      Text("这一章从头看")
    }

  /**
   * Drawn in the subtle color, unlike the start label below.
   */
  internal var declinePageTourText: @Composable (RowScope.() -> Unit) =
    { ->
      Text("不用了", color = Ext.c.subtle)
    }

  internal var startPageTourText: @Composable (RowScope.() -> Unit) =
    { ->
      Text("带我看一遍")
    }
}
