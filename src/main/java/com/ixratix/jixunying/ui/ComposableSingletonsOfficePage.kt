package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Each lambda is built once and held as a static field, so callers reuse one instance on every
 * recomposition.
 */
internal object ComposableSingletonsOfficePage {
    // Label of the "restore default" text button
    @JvmField
    val restoreDefaultLabel: @Composable RowScope.() -> Unit = {
        Text(text = "恢复默认", modifier = Modifier)
    }

    // Label of the "change folder" outlined button
    @JvmField
    val changeFolderLabel: @Composable RowScope.() -> Unit = {
        Text(text = "换文件夹", modifier = Modifier)
    }
}
