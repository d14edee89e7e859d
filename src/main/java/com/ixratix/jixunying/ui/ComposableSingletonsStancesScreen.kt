/*
 * Holds the stances screen's composable lambdas as fields of one singleton object, so each lambda
 * is created once and the same instance is passed wherever a content slot needs it. The fields
 * draw only a menu icon or fixed text, with styles and colours read from MaterialTheme or Ext.c at
 * composition time.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas of the stances screen that capture nothing, kept as singletons.
 */
internal object ComposableSingletonsStancesScreen {
  internal val menuIcon: @Composable () -> Unit = {
      Icon(Icons.Rounded.Menu, contentDescription = "\u83dc\u5355")
  }

  /**
   * Needs a ColumnScope receiver, so it can only be invoked inside a column slot; the two texts
   * stack, the second spaced 4dp below the first.
   */
  internal val emptyStancesPlaceholder: @Composable ColumnScope.() -> Unit = {
      Text("\u8fd8\u6ca1\u6709\u8bb0\u5f55", style = MaterialTheme.typography.titleSmall)
      Text(
          "\u5efa\u4e00\u4e2a\u6709\u51e0\u4f4d\u6210\u5458\u7684\u7fa4\u804a\uff08\u72ec\u7acb\u4f5c\u7b54\uff09\uff0c\u95ee\u4e00\u4e2a\u6709\u660e\u786e\u7b54\u6848\u6216\u7ed3\u8bba\u7684\u95ee\u9898\uff0c\u6bd4\u5982\u300c\u4e00\u6839\u7ef3\u5b50\u5bf9\u6298\u518d\u5bf9\u6298\uff0c\u4ece\u4e2d\u95f4\u526a\u4e00\u5200\uff0c\u53d8\u6210\u51e0\u6bb5\uff1f\u300d\u3002\u5927\u5bb6\u7b54\u5b8c\uff0c\u8fd9\u91cc\u5c31\u4f1a\u51fa\u73b0\u8fd9\u9053\u9898\uff0c\u4ee5\u53ca\u6bcf\u4f4d\u6210\u5458\u7684\u7acb\u573a\u3002\u95f2\u804a\u3001\u753b\u56fe\u3001\u5199\u6587\u7ae0\u8fd9\u7c7b\u6ca1\u6709\u7acb\u573a\u53ef\u6bd4\u7684\u4e0d\u8bb0\u3002",
          modifier = Modifier.padding(top = 4.dp),
          color = Ext.c.subtle,
          style = MaterialTheme.typography.bodySmall
      )
  }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons.
   */
  internal val deleteWrongRecordLabel: @Composable RowScope.() -> Unit = {
      Text("\u8bb0\u9519\u4e86\uff0c\u5220\u6389", style = MaterialTheme.typography.labelMedium)
  }

  /**
   * Sets no style, so it uses the ambient LocalTextStyle of the surrounding button.
   */
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
      Text("\u53d6\u6d88")
  }

  /**
   * Colour comes from the theme's error colour, unlike cancelLabel, which keeps the default.
   */
  internal val deleteLabel: @Composable RowScope.() -> Unit = {
      Text("\u5220\u6389", color = MaterialTheme.colorScheme.error)
  }

  internal val adoptLabel: @Composable RowScope.() -> Unit = {
      Text("\u91c7\u7eb3", style = MaterialTheme.typography.labelMedium)
  }

  /**
   * Gives no style, so the surrounding slot's text style applies.
   */
  internal val viewAllMemberCardsLabel: @Composable RowScope.() -> Unit = {
      Text("\u770b\u5168\u90e8\u6210\u5458\u7684\u5361\u7247")
  }
}
