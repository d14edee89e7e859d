/*
 * Holds three fixed RowScope label composables, each a single Text in the labelMedium style, for
 * use as button content inside a row.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Being top-level vals, these lambdas are created once and reused wherever they are passed.
 */
internal val goToModelServiceLabel: @Composable RowScope.() -> Unit
  = @Composable {
            Text(
              text = "去模型服务 ›",
              style = MaterialTheme.typography.labelMedium,
            )
        }

internal val switchRecorderLabel: @Composable RowScope.() -> Unit
  = @Composable {
            Text(
              text = "换记录员 ›",
              style = MaterialTheme.typography.labelMedium,
            )
        }

internal val acknowledgeLabel: @Composable RowScope.() -> Unit
  = @Composable {
            Text(
              text = "知道了",
              style = MaterialTheme.typography.labelMedium,
            )
        }
