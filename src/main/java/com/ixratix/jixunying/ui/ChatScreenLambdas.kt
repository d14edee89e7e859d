/*
 * Holds the chat screen's reusable composable slot contents: icons for menu, search, download and
 * close, button labels, and a list spacer. The receiver type decides which slot each lambda fits:
 * plain () -> Unit for icon parameters, RowScope for button content, LazyItemScope for lazy list
 * items. Every icon passes a content description, so screen readers get a spoken label.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// 把页面里反复出现、不捕获任何外部状态的小图标 / 小按钮文字收到一处。
// 顶层 val 建一次，同一个屏上各处共用同一份实例。
internal val MenuIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Menu, "菜单") }
/**
 * The tint is read from Ext.c.subtle each time the lambda composes, not once when the val is
 * created.
 */
internal val SearchIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Search, "在对话里找", Modifier.size(19.dp), Ext.c.subtle)
}
/**
 * Gives a fixed 24dp vertical gap, usable as the content of a lazy list item.
 */
internal val ItemSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
internal val ButtonTextDone: @Composable RowScope.() -> Unit = { Text("好了") }
/**
 * The error color comes from the current MaterialTheme at composition time, so it follows theme
 * changes.
 */
internal val TextButtonRemove: @Composable RowScope.() -> Unit = {
    Text("移出", color = MaterialTheme.colorScheme.error)
}
internal val TextButtonAddFolder: @Composable RowScope.() -> Unit = { Text("加一个文件夹") }
internal val DownloadIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Download, "另存为", Modifier.size(18.dp), Ext.c.subtle)
}
/**
 * Uses the same Close glyph as CloseSearchIcon but forces 14dp and has a different description.
 */
internal val CloseIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Close, "移除", Modifier.size(14.dp)) }
internal val ButtonSave: @Composable RowScope.() -> Unit = { Text("保存") }
internal val ArrowUpIcon: @Composable () -> Unit = { Icon(Icons.Rounded.KeyboardArrowUp, "上一个") }
internal val ArrowDownIcon: @Composable () -> Unit = { Icon(Icons.Rounded.KeyboardArrowDown, "下一个") }
internal val CloseSearchIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Close, "关掉查找") }
