/*
 * Keeps white icon and label lambdas as single properties of one object, so each caller passes the
 * same instance as slot content rather than creating a new lambda on every recomposition.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsVideoPlayer {
    internal val fullscreenIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Fullscreen, contentDescription = "全屏", tint = Color.White)
    }

    /**
     * The AutoMirrored icon is flipped horizontally in right-to-left layouts; the other icons are
     * not.
     */
    internal val openInSystemIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.OpenInNew,
            contentDescription = "用系统播放器打开",
            tint = Color.White,
        )
    }

    internal val saveAsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Download,
            contentDescription = "另存为",
            tint = Color.White,
        )
    }

    /**
     * The content description is what accessibility services read out for an icon that has no
     * visible text.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "关闭",
            tint = Color.White,
        )
    }

    /**
     * The RowScope receiver matches the row-scoped content slot that Material3 buttons take, so
     * this can be passed straight to one.
     */
    internal val openInSystemText: @Composable RowScope.() -> Unit = {
        Text("用系统播放器打开", color = Color.White)
    }
}
