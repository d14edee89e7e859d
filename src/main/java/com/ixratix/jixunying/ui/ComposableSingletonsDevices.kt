/*
 * Holds reusable Compose content lambdas for buttons and icons in a devices screen, each created
 * once as a field of a singleton object so callers can pass the same lambda instance instead of
 * building a new one on every recomposition. Most are RowScope extensions, the shape Material 3
 * Button content slots expect. They share no mutable state; each one only emits icons, spacers and
 * text.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsDevices {
    val copyPairingCodeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.ContentCopy, null, Modifier.size(15.dp))
        Spacer(Modifier.width(4.dp))
        Text("复制配对码")
    }

    /**
     * Not a RowScope extension, so it fits any plain composable slot, not just row content.
     */
    val computerIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Computer, null,
            Modifier.size(18.dp)
        )
    }

    val newPairingCodeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Refresh, null, Modifier.size(15.dp))
        Spacer(Modifier.width(4.dp))
        Text("换一个")
    }

    val renameText: @Composable RowScope.() -> Unit = {
        Text("改名")
    }

    /**
     * The theme's error colour marks this as destructive; unpairText shows the same label without
     * it.
     */
    val unpairConfirmText: @Composable RowScope.() -> Unit = {
        Text("取消配对", color = MaterialTheme.colorScheme.error)
    }

    val syncPhoneNowText: @Composable RowScope.() -> Unit = {
        Text("让手机现在同步")
    }

    val cancelText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val saveText: @Composable RowScope.() -> Unit = {
        Text("保存")
    }

    val applyBrokersText: @Composable RowScope.() -> Unit = {
        Text("应用中转服务器")
    }

    val restoreDefaultBrokersText: @Composable RowScope.() -> Unit = {
        Text("恢复默认")
    }

    val pairWithCodeText: @Composable RowScope.() -> Unit = {
        Text("用配对码配对")
    }

    val switchToComputerText: @Composable RowScope.() -> Unit = {
        Text("切到电脑")
    }

    val unpairText: @Composable RowScope.() -> Unit = {
        Text("取消配对")
    }
}
