/*
 * Holds fixed @Composable lambdas for the image viewer's controls: a white download icon, a 4 dp
 * gap and the label 「保存」 laid out in a row, plus a white close icon. They read no outside state,
 * so each field is built once and the same instance is reused.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// ImageViewer 里不捕获局部变量的 @Composable lambda，集中成单例。
object ComposableSingletonsImageViewer {

    /**
     * Runs with a RowScope receiver, so the icon, spacer and text line up horizontally in the
     * row-based slot that receives it; the icon has a null description, leaving the text as its
     * spoken label.
     */
    @JvmField
    val downloadButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Rounded.Download, null, tint = Color.White)
        Spacer(Modifier.width(4.dp))
        Text("保存", color = Color.White)
    }

    /**
     * Takes no receiver, and its icon carries its own description 「关闭」 because no text sits beside
     * it.
     */
    @JvmField
    val closeIcon: @Composable (() -> Unit) = {
        Icon(Icons.Rounded.Close, "关闭", tint = Color.White)
    }
}
