/*
 * Holds ready-made composable lambdas for the settings screen: icons, button labels, dialog bodies
 * and empty-state blocks. Each field is a val in an object, so its lambda is built once when the
 * object is initialized, and every composition that uses it gets the same instance. @JvmField
 * exposes each one as a plain static field with no getter. Lambdas with a RowScope receiver fill
 * row-based slots such as button content, ColumnScope ones fill column slots, and receiver-less
 * ones fill icon slots. Theme styles and colors are read inside the lambdas, so they follow
 * whatever theme is active when the lambda is composed.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Static composable content shared by the settings screen.
internal object ComposableSingletonsSettingsScreen {
    /**
     * The content description is the label screen readers announce for this icon-only slot.
     */
    @JvmField
    val menuIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Menu, "菜单") }

    @JvmField
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回设置") }

    /**
     * The icon's description is null because the Text beside it already labels the button. The 16
     * dp icon and 4 dp spacer form the same leading pattern used by fetchModelsButtonContent and
     * addMemberButtonContent.
     */
    @JvmField
    val addProviderButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.Add, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text("添加服务商") }

    /**
     * Shown when no provider exists: a titleSmall heading, a 4 dp gap, then a bodySmall hint
     * telling the user to tap the top-right add button, choose a preset and enter a key.
     */
    @JvmField
    val emptyProvidersContent: @Composable ColumnScope.() -> Unit =
        { Text("还没有添加服务商", style = MaterialTheme.typography.titleSmall); Spacer(Modifier.height(4.dp)); Text("点右上角「添加服务商」，从 DeepSeek、智谱、Kimi、通义千问、豆包、腾讯、OpenAI、Claude、Gemini 等预设里选一个，填上 Key 就能用。", style = MaterialTheme.typography.bodySmall, color = Ext.c.subtle) }

    /**
     * editMemberIcon is identical but is a separate instance, so editing one leaves the other
     * unchanged.
     */
    @JvmField
    val editProviderIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Edit, "编辑", Modifier.size(18.dp)) }

    /**
     * The error color marks deletion as destructive. The confirm label in the dialog uses the
     * default color.
     */
    @JvmField
    val deleteProviderText: @Composable RowScope.() -> Unit = { Text("删除", color = MaterialTheme.colorScheme.error) }

    @JvmField
    val saveProviderText: @Composable RowScope.() -> Unit = { Text("保存") }

    /**
     * softWrap false and maxLines 1 keep the label on one line in a narrow row, so it is cut off
     * rather than wrapped.
     */
    @JvmField
    val fetchModelsButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.Refresh, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text("拉取模型列表", softWrap = false, maxLines = 1) }

    @JvmField
    val removeModelIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Delete, "移除", Modifier.size(15.dp), tint = Ext.c.subtle) }

    @JvmField
    val addModelText: @Composable RowScope.() -> Unit = { Text("添加") }

    @JvmField
    val cancelDeleteProviderText: @Composable RowScope.() -> Unit = { Text("取消") }

    @JvmField
    val confirmDeleteProviderText: @Composable RowScope.() -> Unit = { Text("删除") }

    /**
     * Warns that members using the deleted provider will show as having no configured model.
     */
    @JvmField
    val deleteProviderDialogBody: @Composable ColumnScope.() -> Unit = { Text("用这个服务商的成员会变成「未配置模型」。", style = MaterialTheme.typography.bodyMedium) }

    @JvmField
    val addMemberButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.Add, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text("添加成员") }

    /**
     * Same content as editProviderIcon, kept as a separate field for the member list.
     */
    @JvmField
    val editMemberIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Edit, "编辑", Modifier.size(18.dp)) }

    @JvmField
    val deleteMemberText: @Composable RowScope.() -> Unit = { Text("删除", color = MaterialTheme.colorScheme.error) }

    @JvmField
    val saveMemberText: @Composable RowScope.() -> Unit = { Text("保存") }

    @JvmField
    val cancelDeleteMemberText: @Composable RowScope.() -> Unit = { Text("取消") }

    @JvmField
    val confirmDeleteMemberText: @Composable RowScope.() -> Unit = { Text("删除") }

    /**
     * Uses the error color, like the provider and member delete labels.
     */
    @JvmField
    val deleteCommandText: @Composable RowScope.() -> Unit = { Text("删掉", color = MaterialTheme.colorScheme.error) }

    @JvmField
    val addCommandText: @Composable RowScope.() -> Unit = { Text("加上这个命令") }

    @JvmField
    val goLoginText: @Composable RowScope.() -> Unit = { Text("去登录") }

    /**
     * Label for the action taken after login finishes, which also hides the browser.
     */
    @JvmField
    val loginDoneText: @Composable RowScope.() -> Unit = { Text("登好了，收起浏览器") }

    @JvmField
    val goAddProviderText: @Composable RowScope.() -> Unit = { Text("去添加服务商") }

    @JvmField
    val saveSettingsText: @Composable RowScope.() -> Unit = { Text("保存") }

    @JvmField
    val exportLogsText: @Composable RowScope.() -> Unit = { Text("导出日志") }

    @JvmField
    val sendToComputerText: @Composable RowScope.() -> Unit = { Text("发给电脑") }

    @JvmField
    val whatsNewText: @Composable RowScope.() -> Unit = { Text("这一版新加了什么") }

    /**
     * Each row gives its label weight(1f), so the label takes the leftover width and pushes the
     * value to the right edge. A gap of 8 dp separates the rows and 12 dp comes before the footer
     * line.
     */
    @JvmField
    val aboutContent: @Composable ColumnScope.() -> Unit =
        { Row(verticalAlignment = Alignment.CenterVertically) { Text("开发", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium); Text("示例工作室", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium) }; Spacer(Modifier.height(8.dp)); Row(verticalAlignment = Alignment.CenterVertically) { Text("版本", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium); Text("1.22.0", color = Ext.c.subtle, style = MaterialTheme.typography.bodyMedium) }; Spacer(Modifier.height(12.dp)); Text("© 2026 示例工作室", color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall) }

    @JvmField
    val selectModelIcon: @Composable () -> Unit = { Icon(Icons.Rounded.ExpandMore, "选择模型", Modifier.size(20.dp)) }

    /**
     * At 14 dp this is the smallest icon here, and it uses the same tint as removeModelIcon.
     */
    @JvmField
    val closeIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Close, "关闭", Modifier.size(14.dp), tint = Ext.c.subtle) }

    @JvmField
    val logoutText: @Composable RowScope.() -> Unit = { Text("退出登录") }

    @JvmField
    val copyText: @Composable RowScope.() -> Unit = { Text("复制") }

    /**
     * Shown in the error color because unbinding is destructive.
     */
    @JvmField
    val unbindText: @Composable RowScope.() -> Unit = { Text("解绑", color = MaterialTheme.colorScheme.error) }

    @JvmField
    val exportBackupCodeText: @Composable RowScope.() -> Unit = { Text("导出备份码") }

    @JvmField
    val importBackupCodeText: @Composable RowScope.() -> Unit = { Text("导入备份码") }

    @JvmField
    val exportText: @Composable RowScope.() -> Unit = { Text("导出") }

    @JvmField
    val copyBackupCodeText: @Composable RowScope.() -> Unit = { Text("复制备份码") }

    @JvmField
    val cancelImportText: @Composable RowScope.() -> Unit = { Text("取消") }

    /**
     * Paired with cancelImportText as the two actions of the import step.
     */
    @JvmField
    val importText: @Composable RowScope.() -> Unit = { Text("导入") }
}
