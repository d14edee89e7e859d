/*
 * Holds fixed @Composable lambdas for the memory page: text labels for button slots, edit and
 * delete icons drawn at 17 dp and tinted with Ext.c.subtle, and a two-line entry for a model
 * option. Each field is built once when the object initialises, and the same lambda instance goes
 * to every caller. @JvmField exposes them as plain static fields rather than through getters.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// MemoryPage 里不捕获局部变量的 @Composable lambda，集中成单例。
object ComposableSingletonsMemoryPage {

    /** 「看进度」文字按钮的内容 */
    @JvmField
    val viewProgressText: @Composable (RowScope.() -> Unit) = {
        Text("看进度")
    }

    /** 「修改」图标 */
    @JvmField
    val editIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.Edit,
            "修改",
            Modifier.size(17.dp),
            tint = Ext.c.subtle,
        )
    }

    /** 「删除」图标 */
    @JvmField
    val deleteIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.Delete,
            "删除",
            Modifier.size(17.dp),
            tint = Ext.c.subtle,
        )
    }

    /** 「添加」按钮的内容 */
    @JvmField
    val addButtonText: @Composable (RowScope.() -> Unit) = {
        Text("添加")
    }

    /** 模型选项「自动（推荐）」 */
    @JvmField
    val autoModelColumn: @Composable (() -> Unit) = {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The column puts the option name on top of a smaller hint, both aligned to the top
            // start edge, so the option reads as a title with a subtitle.
            Text("自动（推荐）")
            // The hint takes labelSmall from the current MaterialTheme and the subtle colour, so
            // it follows the theme instead of a fixed size. The model name in it is display text
            // only and selects nothing.
            Text(
                "优先用 mimo-v2.6-flash 这类便宜的模型",
                style = MaterialTheme.typography.labelSmall,
                color = Ext.c.subtle
            )
        }
    }

    /** 「取消」文字按钮的内容 */
    @JvmField
    val cancelButtonText: @Composable (RowScope.() -> Unit) = {
        Text("取消")
    }

    /** 「保存」按钮的内容 */
    @JvmField
    val saveButtonText: @Composable (RowScope.() -> Unit) = {
        Text("保存")
    }

    /** 「好」按钮的内容 */
    @JvmField
    val okButtonText: @Composable (RowScope.() -> Unit) = {
        Text("好")
    }
}
