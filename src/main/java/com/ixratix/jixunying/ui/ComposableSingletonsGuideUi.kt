package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsGuideUi {
  internal var lambda1102801399: @Composable (RowScope.() -> Unit) =
    { ->
      Text("上一步")
    }

  /**
   * The label comes from GuideRun.skipLabel, not fixed text, and is drawn in the subtle colour.
   */
  internal var lambda1562846402: @Composable (RowScope.() -> Unit) =
    { ->
      Text(GuideRun.skipLabel, color = Ext.c.subtle)
    }

  internal var lambda1351653454: @Composable (RowScope.() -> Unit) =
    { ->
      Text("上一步")
    }
}
