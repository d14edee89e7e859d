/*
 * Holds two composable lambdas, each created once as an object field, so every read returns the
 * same instance; both draw a 12 dp rounded close icon described as "移除".
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPendingFiles {
    /**
     * Identical in icon, description and size to removeIcon below.
     */
    @JvmField
    val removeIconSecondary: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "移除",
            modifier = Modifier.size(12.dp)
        )
    }

    @JvmField
    val removeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "移除",
            modifier = Modifier.size(12.dp)
        )
    }
}
