package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Both labels take a RowScope receiver, matching the content slot type of Material 3 buttons.
 */
internal object ComposableSingletonsSemanticUi {
    // Label of the "recalculate" text button
    @JvmField
    val recalculateLabel: @Composable RowScope.() -> Unit = {
        Text(text = "重新算一遍", modifier = Modifier)
    }

    // Label of the "add provider" button
    @JvmField
    val addProviderLabel: @Composable RowScope.() -> Unit = {
        Text(text = "去添加服务商", modifier = Modifier)
    }
}
