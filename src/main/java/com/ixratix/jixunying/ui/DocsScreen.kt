/*
 * Searches the indexed documents and manages which folders are indexed. DocsScreen reads the
 * settings and the index status from the backend store's state flow, so folder edits and scan
 * progress redraw it with no local bookkeeping. Typing restarts a debounced effect that sends a
 * DocSearch command and decodes the JSON reply into hits, and hits alone decide whether the
 * results card is shown. Folder edits go through saveDocSettings, rescans through the DocScan
 * command, and adding a folder through pickDocFolder on the controller's scope.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.DocHit
import com.ixratix.jixunying.model.appJson
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

/**
 * Short alias for the shared content lambdas passed as icon and button content below.
 */
private val D = DocsScreenLambdas

/** 我的文档：在收录的文件夹里找文件，管收录哪些文件夹。 */
@Composable
fun DocsScreen(c: AppController, wide: Boolean, onMenu: () -> Unit) {
    val platform = LocalPlatform.current
    val st by c.backend.store.state.collectAsState()
    val docs = st.settings.docs
    val info = st.docIndex
    // An empty configured list means defaults are in use, so the shown folders fall back to the
    // index roots minus those listed in weixinRoots.
    val folders = docs.folders.ifEmpty { info.roots.filterNot { it in info.weixinRoots } }
    var query by remember { mutableStateOf("") }
    // Null means no search is active and hides the results card; an empty list means a search ran
    // and found nothing.
    var hits by remember { mutableStateOf<List<DocHit>?>(null) }
    var searching by remember { mutableStateOf(false) }
    val rescan = { c.run(Command.DocScan) }
    // 停手半秒再搜。
    LaunchedEffect(query) {
        val q = query.trim()
        // Clearing the box (or typing only spaces) hides results at once, without waiting or
        // calling the backend.
        if (q.isEmpty()) { hits = null; return@LaunchedEffect }
        delay(500)
        searching = true
        val r = runCatching { c.backend.call(Command.DocSearch(q)) }.getOrNull()
        // A failed call, a non-ok reply and undecodable data all end as an empty list, which shows
        // the "not found" line rather than hiding the card.
        hits = if (r?.ok == true) runCatching { appJson.decodeFromString(ListSerializer(DocHit.serializer()), r.data) }.getOrNull().orEmpty() else emptyList()
        searching = false
    }
    Column(Modifier.fillMaxSize()) {
        if (!wide) IconButton(onMenu, Modifier.padding(4.dp), content = D.menuIcon)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = if (wide) 24.dp else 16.dp, vertical = 20.dp)) {
            Column(Modifier.widthIn(max = 860.dp)) {
                GuidePageTip("我的文档")
                PageHeader("我的文档", "收录的文件夹里的 Word、Excel、PPT、PDF 都能在这儿找，聊天里说「找一下我那份……」也是从这儿找。")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    D.searchIcon()
                    Spacer(Modifier.width(6.dp))
                    AppTextField(query, { query = it }, Modifier.weight(1f), placeholder = "搜文件名或里面的字")
                }
                Spacer(Modifier.height(10.dp))
                hits?.let { list ->
                    SectionCard {
                        // Only one status line at most: while searching, the "looking" text takes
                        // the place of the "not found" text, and any earlier hits stay listed
                        // under it.
                        when {
                            searching -> Text("正在找…", color = Ext.c.subtle, style = MaterialTheme.typography.bodySmall)
                            list.isEmpty() -> Text("没找到「${query.trim()}」", color = Ext.c.subtle, style = MaterialTheme.typography.bodySmall)
                        }
                        list.forEach { h ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(h.name, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    if (h.snippet.isNotBlank()) Text(h.snippet, color = Ext.c.subtle, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                    Text(h.path, color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                                // openFile reports failure by returning false, which turns into a
                                // toast.
                                TextButton({ if (!platform.openFile(h.path)) c.toast("打不开这个文件") }, content = D.openText)
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }
                SectionCard {
                    FieldLabel("收录的文件夹", if (docs.folders.isEmpty()) "现在用的是默认的几个文件夹" else "")
                    folders.forEach { f ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(f, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Removing a folder saves the shown list minus that folder, so
                            // removing one default turns the remaining defaults into an explicit
                            // list.
                            IconButton({ saveDocSettings(c) { it.copy(folders = folders - f) } }, Modifier.size(28.dp), content = D.excludeFolderIcon)
                        }
                    }
                    // While scanning, progress is shown; otherwise the file count, with the scan
                    // time appended only when scannedAt is above zero.
                    Text(if (info.scanning) "正在收录… ${info.progress}" else "收录了 ${info.count} 个文件" + if (info.scannedAt > 0) "（${formatTime(info.scannedAt)}）" else "",
                        color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
                    FlowRowCompat(Modifier.fillMaxWidth()) {
                        // Disabled during a scan so a second DocScan is not queued over a running
                        // one.
                        TextButton(rescan, enabled = !info.scanning, content = D.rescanText)
                        // pickDocFolder suspends, so it runs on the controller's scope rather than
                        // in the click handler.
                        TextButton({ c.scope.launch { pickDocFolder(platform, docs, info, c) } }, content = D.addFolderText)
                        if (docs.folders.isNotEmpty()) TextButton({ saveDocSettings(c) { it.copy(folders = emptyList()) } }, content = D.restoreDefaultsText)
                    }
                }
                // Shown when the index reports it lacks file permission; the second button simply
                // rescans so a newly granted permission takes effect.
                if (info.needPermission) {
                    Spacer(Modifier.height(12.dp))
                    SectionCard {
                        Text("要先允许 AI集训营 读手机里的文件，才收录得到。", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        Row {
                            // Only platforms that can open their app settings get the button.
                            if (platform.canOpenAppSettings) OutlinedButton({ platform.openAppSettings() }, content = D.allowText)
                            Spacer(Modifier.width(8.dp))
                            TextButton(rescan, content = D.alreadyAllowedText)
                        }
                    }
                }
            }
        }
    }
}
