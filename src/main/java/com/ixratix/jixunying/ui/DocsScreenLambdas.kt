/*
 * Keeps DocsScreen's icons and button labels as composable lambdas built once on an object, so
 * each use shares the same instance across recompositions. Icons take no receiver. Labels use a
 * RowScope receiver, so they fit row-scoped content slots such as a Material3 Button's content.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** DocsScreen 中复用的可组合 lambda */
internal object DocsScreenLambdas {
    /**
     * The null content description makes this icon decorative, so accessibility services skip it.
     */
    internal val searchIcon: @Composable () -> Unit                    = { Icon(Icons.Rounded.Search, null, Modifier.size(18.dp), Ext.c.subtle) }
    internal val menuIcon: @Composable () -> Unit                      = { Icon(Icons.Rounded.Menu, "菜单") }
    /**
     * This is the only label tinted with Ext.c.subtle; the others keep the default color.
     */
    internal val openText: @Composable RowScope.() -> Unit             = { Text("打开", color = Ext.c.subtle) }
    /**
     * Unlike the search icon, it has a content description, so screen readers announce it.
     */
    internal val excludeFolderIcon: @Composable () -> Unit             = { Icon(Icons.Rounded.Close, "不收录这个文件夹", Modifier.size(14.dp), Ext.c.subtle) }
    internal val rescanText: @Composable RowScope.() -> Unit           = { Text("重新扫描") }
    internal val addFolderText: @Composable RowScope.() -> Unit        = { Text("添加文件夹") }
    internal val restoreDefaultsText: @Composable RowScope.() -> Unit  = { Text("恢复默认") }
    internal val allowText: @Composable RowScope.() -> Unit            = { Text("去允许") }
    internal val alreadyAllowedText: @Composable RowScope.() -> Unit   = { Text("我已经允许了") }
}
