/*
 * Draws the settings screen: on narrow screens it shows either an overview list of tabs or one
 * settings page, and on wide screens it shows a tab column beside the chosen page. Navigation
 * works only by changing fields on AppController (settingsHome, settingsTab, guide, guideStart),
 * and the screen recomposes from them. SettingsPage sends each SettingsTab to its page composable.
 * Pages read state from a store flow through collectAsState and write back with c.run,
 * c.backend.call or c.updateSettings, some launched in c.scope. UpdateReadyBar appears in both the
 * tab column and the overview.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.GlassTarget
import com.ixratix.jixunying.ui.glass.glass
import kotlinx.coroutines.launch
import com.ixratix.jixunying.ui.ComposableSingletonsSettingsScreen as S

/**
 * 设置：宽屏左边一列分页、右边是那一页；手机上先是「设置」总览（[AppController.settingsHome]），点进去是一页，返回回总览。
 */
@Composable
fun SettingsScreen(c: AppController, tab: SettingsTab, wide: Boolean, onMenu: () -> Unit) {
    // The settingsHome flag only matters on narrow screens, so a wide layout always shows a page
    // even if the flag is still true.
    val home = c.settingsHome && !wide
    val back: () -> Unit = { c.settingsHome = true }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)
            .glass(glassShape(GlassTarget.BAR, RectangleShape), GlassTarget.BAR, MaterialTheme.colorScheme.surface.copy(alpha = 0f)), verticalAlignment = Alignment.CenterVertically) {
            // On the narrow overview the left button opens the app menu; on a narrow page it
            // becomes a back arrow that returns to the overview.
            if (!wide) IconButton(if (home) onMenu else back, content = if (home) S.menuIcon else S.backIcon)
            Text(if (home || wide) "设置" else tab.title, Modifier.weight(1f).padding(start = 8.dp), style = MaterialTheme.typography.titleMedium)
            // Shown whenever a page is visible, which on wide layouts is always, since home is
            // false there.
            if (!home) GuidePill {
                // 讲这一页的那一章，从讲它的那一步开始；认不出的去「功能介绍」目录。
                Guide.chapterForPage(tab.title)?.let { (ch, i) -> c.guideStart = i; c.guide = "ch:" + ch.id } ?: c.openPage(MainPage.GUIDE)
            }
            // The wide bar has no back button, so clearing settingsTab is its way out of settings.
            if (wide) IconButton({ c.settingsTab = null }, content = S.closeIcon)
        }
        if (home) {
            SettingsHome(c)
            // Skipping the rest of the Column keeps the page row from being drawn under the
            // overview.
            return@Column
        }
        Row(Modifier.weight(1f)) {
            // Tab rows set only settingsTab and leave settingsHome unchanged, because the wide
            // layout ignores it.
            if (wide) Column(Modifier.width(190.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(8.dp)) {
                SettingsTab.entries.forEach { t -> SettingsTabRow(t.title, t == tab) { c.settingsTab = t } }
                UpdateReadyBar(c)
            }
            // Each column has its own scroll state. widthIn comes after weight, so the page fills
            // the remaining width but never goes past 760dp.
            Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(16.dp).widthIn(max = 760.dp)) {
                GuidePageTip(tab.title)
                SettingsPage(c, tab)
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/** 手机上的「设置」总览：一行一页。 */
@Composable
private fun SettingsHome(c: AppController) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
        UpdateReadyBar(c)
        // Both fields must change: setting only the tab would leave home true, and the overview
        // would stay on screen.
        SettingsTab.entries.forEach { t -> SettingsTabRow(t.title, false) { c.settingsTab = t; c.settingsHome = false } }
    }
}

/** 新版下好了（或下载出错了）：在设置的分页列表上提一句，下好的直接给「安装」。 */
@Composable
private fun UpdateReadyBar(c: AppController) {
    val platform = LocalPlatform.current
    val st by c.hub.local.store.state.collectAsState()
    val info = st.update.latest
    val busy = remember { mutableStateOf(false) }
    // busy is remembered before this early return, so the remember calls keep the same order
    // whether or not the card shows.
    if (info == null || !isUpdateDownloaded(st)) return
    SectionCard(Modifier.padding(vertical = 6.dp)) {
        // On error, the stored status text is shown, with a fixed fallback when that status is
        // blank.
        Text(if (st.update.error) st.update.status.ifBlank { "新版没下下来" } else "新版 ${info.version} 下好了", style = MaterialTheme.typography.bodyMedium)
        // Install is offered only when a downloaded file is recorded. busy is passed to
        // installDownloadedUpdate, and the button stays disabled until something sets it back to
        // false.
        if (st.update.downloaded.isNotEmpty()) Button({ busy.value = true; c.scope.launch { installDownloadedUpdate(platform, st.update, info, c, busy) } }, enabled = !busy.value) { Text("安装") }
        else TextButton({ c.openSettings(SettingsTab.ABOUT); c.settingsHome = false }) { Text("去「关于」看看") }
    }
}

@Composable
private fun SettingsTabRow(title: String, selected: Boolean, onClick: () -> Unit) {
    // clip comes before background and clickable, so the fill and the ripple follow the rounded
    // corners. padding comes last, so the whole padded area can be tapped.
    Text(
        title,
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(if (selected) selectedFill() else MaterialTheme.colorScheme.surface.copy(alpha = 0f))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 11.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun SettingsPage(c: AppController, tab: SettingsTab) = when (tab) {
    SettingsTab.ACCOUNT -> AccountPage(c)
    SettingsTab.PROVIDERS -> ProvidersPage(c)
    SettingsTab.MEMBERS -> MembersPage(c)
    SettingsTab.PROFILE -> ProfilePage(c)
    SettingsTab.MEMORY -> MemoryPage(c)
    SettingsTab.SEMANTIC -> SemanticPage(c)
    SettingsTab.SEARCH -> SearchPage(c)
    SettingsTab.IMAGE -> ImagePage(c)
    // DisposableEffect(Unit) runs once while the speech page is shown. SpeechDisposable must
    // return the onDispose result, because it is the last expression of the effect block.
    SettingsTab.SPEECH -> { DisposableEffect(Unit) { SpeechDisposable(c) }; SpeechPage(c) }
    SettingsTab.OFFICE -> OfficePage(c)
    SettingsTab.CODE -> CodeSettingsPage(c)
    SettingsTab.WEIXIN -> WeixinPage(c)
    SettingsTab.DEVICES -> DevicesPage(c)
    SettingsTab.APPEARANCE -> AppearancePage(c)
    SettingsTab.ABOUT -> AboutPage(c)
}

/** 账号：GitHub 绑定，备份码导出 / 导入。 */
@Composable
private fun AccountPage(c: AppController) {
    val st by c.backend.store.state.collectAsState()
    val a = st.account
    val platform = LocalPlatform.current
    val clipboard = LocalClipboardManager.current
    // A non-null code opens the backup-code dialog. input is not cleared when the import dialog
    // closes, so a reopened dialog shows the earlier text.
    var code by remember { mutableStateOf<String?>(null) }
    var importing by remember { mutableStateOf(false) }
    var input by remember { mutableStateOf("") }
    PageHeader("账号", "账号是认你这个人的一个编号。绑上 GitHub 或存好备份码，换了设备还能认回来。")
    SectionCard {
        // The creation time is shown only when createdAt is positive; otherwise the hint is empty.
        FieldLabel("账号 ID", if (a.createdAt > 0) "${formatTime(a.createdAt)}建的" else "")
        Text(a.id.ifBlank { "还没有" }, style = MaterialTheme.typography.bodyMedium)
    }
    Spacer(Modifier.height(12.dp))
    SectionCard {
        FieldLabel("GitHub", "绑了 GitHub，换设备时用它登录就能找回")
        if (a.githubLogin.isNotBlank()) {
            Text("已绑定：${a.githubName.ifBlank { a.githubLogin }}（@${a.githubLogin}）", style = MaterialTheme.typography.bodyMedium)
            TextButton({ c.run(Command.AccountGitHubUnbind) }, content = S.unbindText)
        } else {
            // A successful call with a non-blank data value is treated as a URL and opened. A
            // success with blank data does nothing, and a failure shows its message. The button is
            // disabled while githubSigningIn is true.
            Button({ c.scope.launch { val r = c.backend.call(Command.AccountGitHubSignIn); if (r.ok && r.data.isNotBlank()) platform.openUrl(r.data) else if (!r.ok) c.toast(r.message) } }, enabled = !a.githubSigningIn) { Text(if (a.githubSigningIn) "正在登录…" else "用 GitHub 登录") }
        }
        if (a.githubError.isNotBlank()) Text(a.githubError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
    }
    Spacer(Modifier.height(12.dp))
    SectionCard {
        FieldLabel("备份码", "账号打成的一段文字：存好它，换设备时导入就还是这个账号")
        Row {
            OutlinedButton({ c.scope.launch { val r = c.backend.call(Command.AccountExport); if (r.ok) code = r.data else c.toast(r.message) } }, content = S.exportBackupCodeText)
            Spacer(Modifier.width(8.dp))
            OutlinedButton({ importing = true }, content = S.importBackupCodeText)
        }
    }
    // Both dismissing and the second button clear code. Copying leaves the dialog open.
    code?.let { v ->
        AppDialog("备份码", { code = null }, buttons = {
            TextButton({ clipboard.setText(AnnotatedString(v)); c.toast("复制好了") }, content = S.copyBackupCodeText)
            Button({ code = null }, content = S.exportText)
        }) { Text(v, style = MaterialTheme.typography.bodySmall) }
    }
    if (importing) AppDialog("导入备份码", { importing = false }, buttons = {
        TextButton({ importing = false }, content = S.cancelImportText)
        Button({ c.run(Command.AccountImport(input.trim())) { importing = false } }, enabled = input.isNotBlank(), content = S.importText)
    }) { AppTextField(input, { input = it }, placeholder = "粘贴备份码", singleLine = false) }
}

/** 个性化：你的称呼、新对话默认的记忆方式。 */
@Composable
private fun ProfilePage(c: AppController) {
    val st by c.backend.store.state.collectAsState()
    val mem = st.settings.memory
    PageHeader("个性化", "AI 怎么称呼你、新对话默认怎么带记忆。")
    SectionCard {
        FieldLabel("你的称呼", "AI 回答时这样称呼你")
        Text(st.profile.name.ifBlank { "还没告诉 AI" }, style = MaterialTheme.typography.bodyMedium)
    }
    Spacer(Modifier.height(12.dp))
    SectionCard {
        FieldLabel("新对话默认怎么带记忆", "每个对话里还能用输入框旁的记忆按钮单独换")
        // An empty mode counts as "full", so new settings show "full" as selected; a mode outside
        // these three values leaves no row selected.
        for (m in listOf("full", "recall", "off")) RadioRow(mem.mode.ifEmpty { "full" } == m, MemoryModes.name(m), MemoryModes.desc(m)) {
            // The transform copies only memory.mode and keeps every other setting as it is.
            c.updateSettings { it.copy(memory = it.memory.copy(mode = m)) }
        }
    }
}

/** 关于：版本、更新、日志。 */
@Composable
private fun AboutPage(c: AppController) {
    val st by c.hub.local.store.state.collectAsState()
    var notes by remember { mutableStateOf(false) }
    // 没查过就进来查一次。
    LaunchedEffect(Unit) { if (st.update.checkedAt == 0L && !st.update.checking) runUpdateCheck(c.hub.local) }
    PageHeader("关于")
    SectionCard(content = S.aboutContent)
    val info = st.update.latest
    // 装的就是最新版时，它的发行说明就是「这一版新加了什么」。
    if (info != null && !st.update.newer && info.notes.isNotBlank()) TextButton({ notes = true }, content = S.whatsNewText)
    // info is checked again because the store can clear latest while notes is still true.
    if (notes && info != null) AppDialog("这一版新加了什么", { notes = false }) { MarkdownText(info.notes) }
    Spacer(Modifier.height(12.dp))
    UpdateCard(c)
    Spacer(Modifier.height(12.dp))
    LogCard(c)
}

/** 日志：导出给自己看，或者（手机上）发给配对的电脑。 */
@Composable
internal fun LogCard(c: AppController) {
    val platform = LocalPlatform.current
    val remote by c.hub.remote.collectAsState()
    val busy = remember { mutableStateOf(false) }
    SectionCard {
        FieldLabel("日志", "出了问题把日志发给我们看")
        Row {
            // Both buttons share busy, so starting either one disables both until the launched
            // call resets it.
            OutlinedButton({ busy.value = true; c.scope.launch { logCardExportLog(c, platform, busy) } }, enabled = !busy.value, content = S.exportLogsText)
            // Sending to a computer is offered only off desktop, and only when the hub's remote
            // flow has a value.
            if (!platform.isDesktop && remote != null) {
                Spacer(Modifier.width(8.dp))
                OutlinedButton({ busy.value = true; c.scope.launch { logCardSendToComputer(c, platform, busy) } }, enabled = !busy.value, content = S.sendToComputerText)
            }
        }
    }
}
