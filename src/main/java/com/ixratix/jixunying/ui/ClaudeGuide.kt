/*
 * Checks through the backend whether Claude Code is usable and, when it is not, shows a
 * step-by-step install and login guide. A retry counter keys one LaunchedEffect, and each bump
 * clears the status, calls Command.ClaudeStatus and derives ready, installed and status from the
 * reply, which recomposes the card. The card then takes one of three shapes: a checking line while
 * status is null, a short status with a recheck button once ready, or the guide with copy, login,
 * recheck and docs buttons.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.ui.Ext.c as C

@Composable
fun ClaudeReadyCard(ctl: AppController, compact: Boolean = false) {
    val platform = LocalPlatform.current
    val clipboard = LocalClipboardManager.current
    var status by remember { mutableStateOf<String?>(null) }
    var ready by remember { mutableStateOf(false) }
    var installed by remember { mutableStateOf(true) }
    // Only used as the LaunchedEffect key; any increment, from either recheck button, restarts the
    // status check.
    var retry by remember { mutableStateOf(0) }

    LaunchedEffect(retry) {
        // Resetting to null first makes the card fall back to the checking line while the backend
        // call is in flight.
        status = null
        val r = ctl.backend.call(Command.ClaudeStatus)
        ready = r.ok
        // Blank data is read as not installed; for example ok=false with data "" gives
        // installed=false and a status taken from message, so the install steps are shown.
        installed = r.data.isNotBlank()
        status = r.data.ifBlank { r.message }
    }

    // Copied to a local so the null check below smart-casts; the delegated state property itself
    // cannot be smart-cast.
    val st = status
    if (st == null) {
        Text("正在检查 Claude Code…", color = C.subtle, style = MaterialTheme.typography.bodySmall)
        return
    }
    // In compact mode a ready result renders nothing at all, not even the recheck button.
    if (ready) {
        if (!compact) {
            Text(st, style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = { retry++ }) { retryButtonText() }
        }
        return
    }

    // 未就绪：一步一步教。
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(C.sidebarSelected)
            .padding(12.dp),
    ) {
        Text(
            if (installed) "Claude Code 装好了，还没登录" else "这台电脑还没装 Claude Code",
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(6.dp))
        if (!installed) {
            // 第一步：装。给可复制的命令——PowerShell 里粘贴回车，不需要管理员。
            val installCmd = "irm https://claude.ai/install.ps1 | iex"
            Text("1. 先确认账号：要 Claude 的付费账号（Pro、Max 这些），免费账号用不了 Claude Code。", style = MaterialTheme.typography.bodySmall)
            Text("2. 安装：打开 PowerShell（开始菜单里搜 PowerShell），粘贴下面这一行回车，不用管理员。", style = MaterialTheme.typography.bodySmall)
            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(installCmd, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace), modifier = Modifier.weight(1f))
                // Puts the command on the clipboard and confirms with a toast; nothing is executed
                // from here.
                TextButton(onClick = {
                    clipboard.setText(AnnotatedString(installCmd))
                    ctl.toast("复制好了，去 PowerShell 里粘贴回车")
                }) { copyButtonText() }
            }
            Text("3. 登录：装好后点下面「打开 Claude Code 登录」，在弹出的窗口里跟着浏览器提示登录。", style = MaterialTheme.typography.bodySmall)
            Text("4. 回到这里点「重新检查」，显示已登录就能用了。", style = MaterialTheme.typography.bodySmall)
        } else {
            Text(st, style = MaterialTheme.typography.bodySmall)
            Text("点「打开 Claude Code 登录」，在弹出的窗口里跟着浏览器提示登录（要 Claude 付费账号），登好了回来点「重新检查」。", style = MaterialTheme.typography.bodySmall)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only starts the login command; ready stays unchanged until the user presses recheck
            // and the effect runs again.
            TextButton(onClick = { ctl.run(Command.ClaudeLogin) }) { openClaudeLoginButtonText() }
            TextButton(onClick = { retry++ }) { retryCheckButtonText() }
            TextButton(onClick = { platform.openUrl("https://code.claude.com/docs/en/setup") }) { officialNotesButtonText() }
        }
        if (!installed) {
            Text("装在别的地方的，到 设置 → Code 栏 填 claude.exe 的位置。", color = C.subtle, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** 按钮里的字（只能写在按钮这类 Row 的内容里）。 */
@Composable private fun RowScope.retryButtonText() { Text("重新检查") }

@Composable private fun RowScope.copyButtonText() { Text("复制") }

@Composable private fun RowScope.openClaudeLoginButtonText() { Text("打开 Claude Code 登录") }

/**
 * Same label as retryButtonText, used in the guide's button row rather than the ready view.
 */
@Composable private fun RowScope.retryCheckButtonText() { Text("重新检查") }

@Composable private fun RowScope.officialNotesButtonText() { Text("官方说明") }
