/*
 * Holds two composable lambdas, each created once as an object field: a hint text and a RowScope
 * button label.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object ComposableSingletonsSpeechUi {
    /**
     * Has no RowScope receiver, unlike the label below, so it fits a plain no-argument composable
     * slot.
     */
    @JvmField
    val defaultVoiceHint: @Composable () -> Unit = {
        Text(text = "用这家的默认音色", style = MaterialTheme.typography.bodyMedium, color = Ext.c.subtle)
    }

    // Label of the "add provider" button
    @JvmField
    val addProviderLabel: @Composable RowScope.() -> Unit = {
        Text(text = "去添加服务商", modifier = Modifier)
    }
}
