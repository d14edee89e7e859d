/*
 * Holds fixed Text labels as composable lambdas with a RowScope receiver, so they can be passed
 * into row-scoped content slots and reused rather than rebuilt each time.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsDevBits {
    internal val open: @Composable RowScope.() -> Unit = {
        Text(text = "打开", style = MaterialTheme.typography.labelMedium)
    }
    internal val output: @Composable RowScope.() -> Unit = {
        Text(text = "输出", style = MaterialTheme.typography.labelMedium)
    }
    /**
     * Only this label takes the theme's error color.
     */
    internal val stop: @Composable RowScope.() -> Unit = {
        Text(text = "停", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
    }
    /**
     * Unlike the first three, refresh and ok keep the surrounding default text style.
     */
    internal val refresh: @Composable RowScope.() -> Unit = {
        Text(text = "刷新")
    }
    internal val ok: @Composable RowScope.() -> Unit = {
        Text(text = "好了")
    }
}
