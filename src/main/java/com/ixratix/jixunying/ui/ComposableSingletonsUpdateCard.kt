package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas of the update card that capture nothing, kept as singletons.
 */
internal object ComposableSingletonsUpdateCard {
  /**
   * These capture no state, so one instance serves every recomposition. Their RowScope receivers
   * fit button content slots.
   */
  internal val openReleasePageLabel: @Composable RowScope.() -> Unit = {
      Text("\u6253\u5f00\u53d1\u884c\u7248\u7f51\u9875")
  }

  internal val stopLabel: @Composable RowScope.() -> Unit = {
      Text("\u505c\u4e0b")
  }

  internal val releasePageLabel: @Composable RowScope.() -> Unit = {
      Text("\u53d1\u884c\u7248\u7f51\u9875")
  }
}
