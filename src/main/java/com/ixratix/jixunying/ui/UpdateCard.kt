/*
 * Shows the app's update card and drives the check, download and install steps by sending commands
 * through the local hub endpoint, while reading all progress back from the update part of its
 * store state, so each change there recomposes the card. Clicks never edit that state directly;
 * they launch commands or helpers on ctl.scope. The card always shows a version line and a check
 * button, then stops early unless a newer release is known; otherwise it adds the release notes,
 * progress, a download-route choice and one main action picked from the package kind and the
 * download state. A debug-only effect runs the same check, download and install chain unattended.
 * The chosen route lives in the remembered mirror state, which the download helper receives.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.Command
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 更新卡：查版本 → 有新版给出下载按钮 → 下完装（可选镜像 / 直连 / 代理 / 请电脑代下）。
 */
@Composable
fun UpdateCard(ctl: AppController) {
    val platform = LocalPlatform.current
    val local = ctl.hub.local
    // Every field read below comes from this snapshot, so the card redraws whenever the store
    // emits a new update state.
    val u = local.store.state.collectAsState().value.update
    val info = u.latest
    // Set while installUpdate runs, so the install button cannot start a second install at the
    // same time.
    val installing = remember { mutableStateOf(false) }
    val showNotes = remember { mutableStateOf(false) }
    val mirror = remember { mutableStateOf("") }     // "" 自动 / proxy / direct / gitee / host

    val remote = ctl.hub.remote.collectAsState().value
    val remoteVersion = remote?.store?.state?.collectAsState()?.value?.appVersion ?: ""

    // With the Unit key, this runs once each time the card enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // 只在自动化验证（autoupdate）里跑：查到新版 → 下好 → 安装。
        if (ctl.debug("autoupdate")) {
            ctl.debugDialog = ""
            val r = local.call(Command.UpdateCheck)
            // Downloads only when the check succeeded and the store then marks the release as
            // newer.
            if (r.ok && local.store.state.value.update.newer) {
                local.call(Command.UpdateDownload)
                // Suspends until the store holds both release info and a downloaded file path, so
                // it does not depend on UpdateDownload returning only after the file is written.
                val s = local.store.state.first { it.update.latest != null && it.update.downloaded.isNotEmpty() }
                // The takeIf repeats the condition so that latest can be used as a non-null value
                // t.
                s.update.latest?.takeIf { s.update.downloaded.isNotEmpty() }?.let { t ->
                    val msg = platform.installUpdate(s.update.downloaded, t.kind, t.version)
                    if (msg != null) ctl.toast(msg)
                }
            }
        }
    }

    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("检查更新", style = MaterialTheme.typography.titleSmall)
                val whichDevice = if (platform.isDesktop) "电脑" else "手机"
                val checked = if (u.checkedAt > 0) "，${formatTime(u.checkedAt)}查过" else ""
                // 手机上也顺手报一句电脑上的版本。
                val remotePart = if (!platform.isDesktop && remoteVersion.isNotEmpty()) "；电脑上是 $remoteVersion" else ""
                Text(
                    "这台${whichDevice}装的是 1.22.0$checked$remotePart",
                    color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall,
                )
            }
            // Disabled while a check is running or while a download is in progress (progress 0 or
            // above), so a check cannot replace the release info mid-download.
            TextButton(
                onClick = { ctl.scope.launch { local.call(Command.UpdateCheck) } },
                enabled = !u.checking && u.progress < 0f,   // 下载进行中别检查
            ) { Text(if (u.checking) "正在查…" else "检查更新") }
        }

        // 状态文字：出错标红，有新版标主色。
        if (u.status.isNotBlank()) {
            Text(
                u.status, color = when {
                    u.error -> MaterialTheme.colorScheme.error
                    u.newer -> MaterialTheme.colorScheme.primary
                    else -> Ext.c.subtle
                },
                style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp),
            )
        }

        // When nothing newer is known, the card ends here after an optional hint, and none of the
        // download controls below are drawn.
        if (info == null || !u.newer) {
            // 没有可用的新版：还没查过时说明新版从哪里来。
            if (info == null && !u.checking && u.status.isBlank()) {
                Text(
                    "新版发在 GitHub（example-dev/example-app）上，不需要别的服务器。每天也会自动查一次，有新版这里和「关于」上会标出来。",
                    color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            return@SectionCard
        }

        // 有新版。
        Spacer(Modifier.height(8.dp))
        // Falls back to the version when the release name is blank, e.g. version 2.0 gives "AI集训营
        // 2.0".
        val name = info.name.ifBlank { "AI集训营 ${info.version}" }
        // Keeps the first ten characters of publishedAt; if that is blank, no date suffix is
        // added.
        val when_ = info.publishedAt.take(10).takeIf { it.isNotBlank() }?.let { " · $it 发布" } ?: ""
        Text(name + when_, style = MaterialTheme.typography.bodyMedium)
        if (info.notes.isNotBlank()) {
            // While collapsed, the notes are capped at 120dp high; the button toggles the cap off.
            Column(
                Modifier.padding(top = 4.dp).then(if (showNotes.value) Modifier else Modifier.heightIn(max = 120.dp)),
            ) { MarkdownText(info.notes, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            TextButton(onClick = { showNotes.value = !showNotes.value }) {
                Text(if (showNotes.value) "收起说明" else "看全部说明")
            }
        }

        // A negative progress means no download is running, so the bar and percentage appear only
        // for values from 0 upward.
        if (u.progress >= 0f) {
            LinearProgressIndicator(
                progress = { u.progress },
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            )
            // Integer division by 1024 twice gives whole MiB, rounded down: 52428800 bytes gives
            // 50 MB and 1500000 gives 1 MB.
            val size = if (info.assetSize > 0) "（共 ${(info.assetSize / 1024 / 1024)} MB）" else ""
            Text(
                "已下 ${(u.progress * 100).toInt()}%$size", color = Ext.c.subtle,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // 走哪条路下——只在还没开始下、还没下完、且这版有可下的包时给选。手机上让人能换镜像或直连。
        if (u.progress < 0f && u.downloaded.isBlank() && info.kind.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text("走哪条路下", color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
            Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // 桌面端无法代下电脑本身，「请电脑代下」对桌面没意义，故不提供——只给走代理/直连两条可控的路。
                val options = if (platform.isDesktop) listOf(
                    "" to "自动", "proxy" to "走代理", "direct" to "直连 GitHub",
                ) else listOfNotNull(
                    "" to "自动",
                    if (info.mirrorUrl.isNotEmpty()) "gitee" to "国内镜像" else null,
                    "direct" to "直连 GitHub",
                    if (remote != null) "host" to "请电脑代下" else null,
                )
                for ((key, label) in options) {
                    // The option whose key equals mirror.value is drawn in the primary colour, and
                    // tapping an option stores its key.
                    Pill(label, if (mirror.value == key) MaterialTheme.colorScheme.primary else Ext.c.subtle) {
                        mirror.value = key
                    }
                    Spacer(Modifier.width(6.dp))
                }
            }
            // The explanation follows the chosen key; the auto text also depends on the platform
            // and on whether a mirror URL exists.
            Text(
                when (mirror.value) {
                    "direct" -> "不走代理、不请电脑，手机或电脑自己直连 GitHub（国内常常很慢）。"
                    "host" -> "不先试直连，直接请配对的电脑下好再传过来（电脑要开着）。"
                    "gitee" -> "只从国内的 Gitee 下，不行就报错。"
                    "proxy" -> "只走设置里的代理，不行就报错。"
                    else -> if (platform.isDesktop) "先走代理，不通再直连。"
                    else if (info.mirrorUrl.isNotEmpty()) "先从国内的 Gitee 下，不行再直连 GitHub，慢了再请电脑代下。"
                    else "先直连 GitHub，慢了或者没下下来，再请电脑代下。"
                },
                modifier = Modifier.padding(top = 2.dp), color = Ext.c.subtle,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty kind means there is no package to install, so the only action is opening
            // the release page.
            if (info.kind.isEmpty()) {
                // 没有能自动装的包，只能去网页手动下。
                OutlinedButton(onClick = { platform.openUrl(info.pageUrl) }, content = ComposableSingletonsUpdateCard.openReleasePageLabel)
            } else if (u.downloaded.isNotBlank()) {
                // Shown once a file path is known; a non-null message from installUpdate is shown
                // as a toast, and the button is enabled again afterwards.
                Button(
                    onClick = {
                        installing.value = true
                        ctl.scope.launch {
                            val msg = platform.installUpdate(u.downloaded, info.kind, info.version)
                            if (msg != null) ctl.toast(msg)
                            installing.value = false
                        }
                    }, enabled = !installing.value,
                ) { Text(when (info.kind) { "zip" -> "更新并重开"; "exe" -> "打开安装程序"; else -> "安装" }) }
            } else {
                Button(
                    onClick = { ctl.scope.launch { startUpdateDownload(local, mirror, ctl) } },
                    enabled = u.progress < 0f,
                ) {
                    Text(
                        if (u.progress >= 0f) "正在下载…" else "下载新版" +
                            if (info.assetSize > 0) "（${info.assetSize / 1024 / 1024} MB）" else "",
                    )
                }
            }
            // 下载进行中、还没下完时显示。
            if (u.progress >= 0f && u.downloaded.isBlank()) {
                Spacer(Modifier.width(8.dp))
                // Shown only while progress is 0 or above and no file has been downloaded yet.
                OutlinedButton(onClick = {
                    ctl.scope.launch { stopUpdate(local) }
                }, content = ComposableSingletonsUpdateCard.stopLabel)
            }
            if (info.pageUrl.isNotBlank() && info.kind.isNotEmpty()) {
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = { platform.openUrl(info.pageUrl) }, content = ComposableSingletonsUpdateCard.releasePageLabel)
            }
        }

        // 这一版怎么替换——按它对应平台的包来，比一句笼统的"安装"清楚。
        val how = when (info.kind) {
            "apk" -> "点「安装」会打开系统的安装界面，按「更新」就行，装完点「打开」。第一次要在系统里允许 AI集训营「安装未知应用」。手机直连 GitHub 下不动时，电脑开着会自动请电脑代下再传过来。"
            "exe" -> "这台电脑的程序文件夹写不进去，只能用安装程序：点了会打开安装程序，程序先退出；装好以后从桌面图标打开。"
            "zip" -> "点「更新并重开」：程序先退出，在原来的文件夹里换成新版，再自动打开（几秒到十几秒）。聊天记录、设置都在数据文件夹里，不受影响；桌面图标、开机自启照旧。"
            else -> "这一版没有能自动装的文件，去发行版网页手动下载。"
        }
        // The install instructions follow the package kind and appear below the buttons for every
        // newer release.
        Text(how, color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 6.dp))
    }
}
