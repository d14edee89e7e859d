/*
 * Holds the costs screen's fixed icon and text content as lambdas created once, when the object is
 * first used, so callers can pass the same instances each time. Each RowScope lambda can only be
 * invoked inside a RowScope receiver.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/*
 * Fixed composable content of the costs screen, built once and shared.
 */
object ComposableSingletonsCostsScreen {

  /**
   * The content description gives the icon text that accessibility services can read out.
   */
  internal val menuIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Menu, "菜单")
  }

  /**
   * The null description marks the icon as decorative, so the text is the only label. A 16dp icon
   * and a 4dp spacer come before it in the row.
   */
  internal val refreshButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Refresh, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("刷新")
  }

  internal val retryTextButton: @Composable RowScope.() -> Unit = {
    Text("再试一次")
  }

  internal val consoleLink: @Composable RowScope.() -> Unit = {
    Text("去控制台 ›", style = MaterialTheme.typography.labelMedium)
  }

  internal val clearManualText: @Composable RowScope.() -> Unit = {
    Text("清除手填")
  }

  internal val balanceCancelText: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  internal val balanceSaveText: @Composable RowScope.() -> Unit = {
    Text("保存")
  }

  /**
   * Uses labelSmall, one step smaller than consoleLink's labelMedium.
   */
  internal val originalLink: @Composable RowScope.() -> Unit = {
    Text("看官方原文 ›", style = MaterialTheme.typography.labelSmall)
  }

  internal val useOwnText: @Composable RowScope.() -> Unit = {
    Text("改成自己填", style = MaterialTheme.typography.labelSmall)
  }

  /**
   * Same content as balanceCancelText, held as its own instance.
   */
  internal val priceCancelText: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  /**
   * Like priceCancelText, this is a separate instance with the same text as balanceSaveText.
   */
  internal val priceSaveText: @Composable RowScope.() -> Unit = {
    Text("保存")
  }
}
