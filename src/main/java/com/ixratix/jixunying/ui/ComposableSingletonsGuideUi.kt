/*
 * Holds composable text lambdas, two identical previous-step labels and a skip label, each
 * replaceable as an internal var.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsGuideUi {
  internal var overlayPrevText: @Composable (RowScope.() -> Unit) =
    { ->
      Text("上一步")
    }

  /**
   * The text comes from GuideRun.skipLabel at composition and is drawn in the subtle color.
   */
  internal var skipText: @Composable (RowScope.() -> Unit) =
    { ->
      Text(GuideRun.skipLabel, color = Ext.c.subtle)
    }

  internal var dialogPrevText: @Composable (RowScope.() -> Unit) =
    { ->
      Text("上一步")
    }
}
