/*
 * Settings pages for memory, web search, image and video generation, documents, the Code panel
 * with its agents and MCP servers, the WeChat assistant, and device pairing, plus a few shared
 * helpers. Every page collects c.backend.store.state and draws from it. A change goes either
 * through c.updateSettings, with a function that copies one section of the settings, or through
 * c.run or c.backend.call with a Command. Text fields use TextSetting, which keeps a local draft
 * reset from the stored value. Numeric fields parse their text and drop input that fails the
 * check, so a bad entry leaves the stored value as it was.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.AgentProfiles
import com.ixratix.jixunying.model.AppState
import com.ixratix.jixunying.model.ClaudeSetup
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.DocSettings
import com.ixratix.jixunying.model.ImagePick
import com.ixratix.jixunying.model.ImageTuning
import com.ixratix.jixunying.model.LocalModel
import com.ixratix.jixunying.model.McpServerConfig
import com.ixratix.jixunying.model.MediaPick
import com.ixratix.jixunying.model.MemoryBundle
import com.ixratix.jixunying.model.MemoryItem
import com.ixratix.jixunying.model.MemorySettings
import com.ixratix.jixunying.model.MemoryTombstone
import com.ixratix.jixunying.model.RelaySettings
import com.ixratix.jixunying.model.SearchEngine
import com.ixratix.jixunying.model.SearchMode
import com.ixratix.jixunying.model.VideoPick
import java.util.UUID
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.ixratix.jixunying.ui.ComposableSingletonsMemoryPage as MP
import com.ixratix.jixunying.ui.ComposableSingletonsSettingsScreen as S
import com.ixratix.jixunying.ui.ComposableSingletonsWeixinPage as WX
import com.ixratix.jixunying.ui.ComposableSingletonsDevices as DV

/** 一个文字设置：停手后自动保存（去掉首尾空白）。 */
@Composable
internal fun TextSetting(title: String, hint: String, value: String, placeholder: String = "", singleLine: Boolean = true, onSave: (String) -> Unit) {
    FieldLabel(title, hint)
    // Keyed on the stored value, so the draft resets when the setting changes from outside.
    // AutoSave compares the draft with that value, and onSave gets the text with surrounding
    // whitespace removed.
    var draft by remember(value) { mutableStateOf(value) }
    AppTextField(draft, { draft = it }, placeholder = placeholder, singleLine = singleLine)
    AutoSave(draft, value) { onSave(it.trim()) }
}

/** 挑一家服务商的一个模型；第一项是「自动（推荐）」（两个 id 都为空）。 */
@Composable
private fun ModelPick(st: AppState, providerId: String, modelId: String, onPick: (String, String) -> Unit) {
    // The label shows "auto" when the provider id no longer resolves or the model id is blank.
    // This matches the ("", "") pair the first menu item sends.
    val p = st.provider(providerId)
    SelectBox(if (p == null || modelId.isBlank()) "自动（推荐）" else "${p.name} · $modelId", Modifier.fillMaxWidth()) { close ->
        DropdownMenuItem(MP.autoModelColumn, { onPick("", ""); close() })
        // Only providers that ImagePick.usable accepts are offered, with every model of each.
        st.providers.filter { ImagePick.usable(it) }.forEach { pr ->
            pr.models.forEach { m -> DropdownMenuItem({ Text("${pr.name} · ${m.id}", maxLines = 1, overflow = TextOverflow.Ellipsis) }, { onPick(pr.id, m.id); close() }) }
        }
    }
}

private fun nowMs() = System.currentTimeMillis()

// ── 记忆 ─────────────────────────────────────────────────────

@Composable
fun MemoryPage(c: AppController) {
    val st by c.backend.store.state.collectAsState()
    val mem = st.settings.memory
    // Wraps c.updateSettings so callers change only the memory section. The rest of the settings
    // are copied through.
    fun save(f: (MemorySettings) -> MemorySettings) = c.updateSettings { it.copy(memory = f(it.memory)) }
    var adding by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<MemoryItem?>(null) }
    var deleting by remember { mutableStateOf<MemoryItem?>(null) }
    // Adding, editing and deleting memories all go out as a MemoryBundle through SyncMemories.
    // None of them change st.memories directly.
    fun sync(b: MemoryBundle) = c.run(Command.SyncMemories(b))
    PageHeader("记忆", "AI 把聊天里关于你的事记下来，以后聊天带上。记忆只存在你自己的设备上。")
    SectionCard {
        SwitchRow("用记忆", "关掉后聊天不带记忆，也不再记新的", mem.enabled) { v -> save { it.copy(enabled = v) } }
        SwitchRow("自动记", "聊完一段，记录员从对话里挑值得记的记下来", mem.autoExtract) { v -> save { it.copy(autoExtract = v) } }
        FieldLabel("记录员用哪个模型", "总结、挑记忆都用它，便宜的就够")
        ModelPick(st, mem.recorderProviderId, mem.recorderModelId) { p, m -> save { it.copy(recorderProviderId = p, recorderModelId = m) } }
        // Saved only if the text is an integer of at least 2000. Example: "5000" is stored, while
        // "1500" or "abc" are ignored and the old value stays.
        TextSetting("聊多长以后压缩", "上下文超过这么多字，前面的就压成摘要", mem.compressAt.toString()) { v -> v.toIntOrNull()?.takeIf { it >= 2000 }?.let { n -> save { it.copy(compressAt = n) } } }
    }
    Spacer(Modifier.height(12.dp))
    SectionCard {
        SwitchRow("固定立场", "让成员在反复讨论的话题上守住自己的立场，由裁判打分", mem.stances) { v -> save { it.copy(stances = v) } }
        // The judge options appear only while stances is on. Their stored values are kept when it
        // is off.
        if (mem.stances) {
            FieldLabel("裁判用哪个模型")
            ModelPick(st, mem.judgeProviderId, mem.judgeModelId) { p, m -> save { it.copy(judgeProviderId = p, judgeModelId = m) } }
            SwitchRow("盲评", "裁判看不到是哪位成员说的", mem.judgeAnonymous) { v -> save { it.copy(judgeAnonymous = v) } }
            SwitchRow("AI 判定", "做没做到由 AI 先判一遍", mem.aiVerify) { v -> save { it.copy(aiVerify = v) } }
            SwitchRow("AI 判的也算分", "关掉就只算你自己判的", mem.countAiVerdict) { v -> save { it.copy(countAiVerdict = v) } }
            TextButton({ c.openPage(MainPage.STANCES) }, content = MP.viewProgressText)
        }
    }
    Spacer(Modifier.height(12.dp))
    SectionCard {
        FieldLabel("记住的事（${st.memories.size}）", "置顶的总带上；改了、删了会同步到配对的设备")
        // 置顶的在前
        // 同档按更新时间从新到旧
        val items = st.memories.sortedWith(compareByDescending<MemoryItem> { it.pinned }.thenByDescending { it.updatedAt })
        for (m in items) Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(m.text, style = MaterialTheme.typography.bodyMedium)
                // Metadata line: kind, topic and formatted update time, with blank parts dropped.
                Text(listOf(m.kind, m.topic, formatTime(m.updatedAt)).filter { it.isNotBlank() }.joinToString(" · "), color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
            }
            IconButton({ editing = m }, Modifier.size(32.dp), content = MP.editIcon)
            IconButton({ deleting = m }, Modifier.size(32.dp), content = MP.deleteIcon)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppTextField(adding, { adding = it }, Modifier.weight(1f), placeholder = "自己加一条，比如：我在上海工作")
            Spacer(Modifier.width(8.dp))
            Button({
                // A new item gets a random id, the trimmed text, source "手动", and createdAt equal
                // to updatedAt, both now. The button is disabled while the input is blank.
                sync(MemoryBundle(listOf(MemoryItem(UUID.randomUUID().toString(), adding.trim(), source = "手动", createdAt = nowMs(), updatedAt = nowMs()))))
                adding = ""
            }, enabled = adding.isNotBlank(), content = MP.addButtonText)
        }
    }
    editing?.let { m ->
        var text by remember(m.id) { mutableStateOf(m.text) }
        var pinned by remember(m.id) { mutableStateOf(m.pinned) }
        AppDialog("改这条记忆", { editing = null }, buttons = {
            TextButton({ editing = null }, content = MP.cancelButtonText)
            Button({ editing = null; sync(MemoryBundle(listOf(m.copy(text = text.trim(), pinned = pinned, updatedAt = nowMs())))) }, enabled = text.isNotBlank(), content = MP.saveButtonText)
        }) {
            AppTextField(text, { text = it }, singleLine = false)
            SwitchRow("置顶", "每次聊天都带上", pinned) { pinned = it }
        }
    }
    deleting?.let { m ->
        AppDialog("删掉这条记忆？", { deleting = null }, buttons = {
            TextButton({ deleting = null }, content = MP.cancelButtonText)
            Button({ deleting = null; sync(MemoryBundle(deleted = listOf(MemoryTombstone(m.id, nowMs())))) }, content = MP.okButtonText)
        }) { Text(m.text, style = MaterialTheme.typography.bodyMedium) }
    }
}

// ── 联网搜索 ─────────────────────────────────────────────────

private fun engineName(e: SearchEngine) = when (e) {
    // A when used as an expression over an enum must be exhaustive, so a new SearchEngine entry
    // will not compile until it gets a label here.
    SearchEngine.BING_FREE -> "必应（免费，不用 Key）"
    SearchEngine.BOCHA -> "博查"
    SearchEngine.TAVILY -> "Tavily"
    SearchEngine.ZHIPU -> "智谱搜索"
    SearchEngine.BRAVE -> "Brave Search"
}

@Composable
fun SearchPage(c: AppController) {
    val st by c.backend.store.state.collectAsState()
    val s = st.settings
    PageHeader("联网搜索", "AI 觉得要查最新的东西时，用这里选的搜索引擎去搜。")
    SectionCard {
        FieldLabel("用哪个搜索引擎")
        for (e in SearchEngine.entries) RadioRow(s.searchEngine == e, engineName(e)) { c.updateSettings { it.copy(searchEngine = e) } }
        if (s.searchEngine != SearchEngine.BING_FREE) {
            // Keys are stored under the enum's name. The + on a map replaces only this engine's
            // entry, so other engines' keys stay.
            val key = s.searchEngine.name
            TextSetting("${engineName(s.searchEngine)} 的 Key", "到它的官网申请", s.searchKeys[key].orEmpty()) { v -> c.updateSettings { it.copy(searchKeys = it.searchKeys + (key to v)) } }
            AutoSaveHint()
        }
    }
    Spacer(Modifier.height(12.dp))
    SectionCard {
        FieldLabel("怎么搜")
        RadioRow(s.searchMode == SearchMode.AUTO, "自动（推荐）", "模型自己会联网的用它自带的，别的用上面的搜索引擎") { c.updateSettings { it.copy(searchMode = SearchMode.AUTO) } }
        RadioRow(s.searchMode == SearchMode.ENGINE_ONLY, "只用上面的搜索引擎") { c.updateSettings { it.copy(searchMode = SearchMode.ENGINE_ONLY) } }
    }
    Spacer(Modifier.height(12.dp))
    SectionCard {
        TextSetting("代理", "访问外网走的代理，空着就不走", s.proxy, "比如 http://127.0.0.1:7890") { v -> c.updateSettings { it.copy(proxy = v) } }
        AutoSaveHint()
    }
    // The platform login rows appear only in remote mode. Each sends PlatformLogin with the fixed
    // id of its row.
    if (c.remoteMode) {
        Spacer(Modifier.height(12.dp))
        SectionCard {
            FieldLabel("抖音、B 站", "登录以后 AI 能读这些平台上的链接（在电脑的浏览器里登）")
            Row {
                for ((id, name) in listOf("douyin" to "抖音", "bilibili" to "B 站")) {
                    Text(name, Modifier.align(Alignment.CenterVertically))
                    TextButton({ c.run(Command.PlatformLogin(id)) }, content = S.goLoginText)
                }
            }
        }
    }
}

// ── 画图和视频 ───────────────────────────────────────────────

@OptIn(ExperimentalEncodingApi::class)
@Composable
fun ImagePage(c: AppController) {
    val platform = LocalPlatform.current
    val st by c.backend.store.state.collectAsState()
    val img = st.settings.imageGen
    val vid = st.settings.videoGen
    // Recomputed only when the provider list changes, not on every recomposition.
    val choices = remember(st.providers) { ImagePick.candidates(st.providers) }
    var testing by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var picture by remember { mutableStateOf<androidx.compose.ui.graphics.ImageBitmap?>(null) }
    PageHeader("画图和视频", "聊天里说「画一张……」「做个视频……」时用这里选的模型，按它的价格收费。")
    if (choices.isEmpty()) {
        SectionCard {
            Text("还没有能画图的服务商：千问AI平台、智谱、MiniMax 都能画。", style = MaterialTheme.typography.bodySmall, color = Ext.c.subtle)
            Button({ c.openSettings(SettingsTab.PROVIDERS) }, content = ComposableSingletonsSpeechUi.addProviderLabel)
        }
        // Returning early also hides the video section. It also guarantees choices is non-empty
        // everywhere below.
        return
    }
    SectionCard {
        FieldLabel("画图用哪个模型")
        // "Auto" is stored as blank provider and model ids, and shows as selected whenever the
        // model id is blank.
        RadioRow(img.modelId.isBlank(), "自动（推荐）", "挑能用的里画得稳又便宜的") { c.updateSettings { it.copy(imageGen = it.imageGen.copy(providerId = "", modelId = "")) } }
        for (ch in choices) {
            val note = ImageTuning.profile(ch.modelId).note
            // A row is selected only when both ids match. Its subtitle joins the choice's note and
            // the tuning profile note, with blanks dropped.
            RadioRow(img.providerId == ch.providerId && img.modelId == ch.modelId, ch.modelId, listOf(ch.note, note).filter { it.isNotBlank() }.joinToString(" · ")) {
                c.updateSettings { it.copy(imageGen = it.imageGen.copy(providerId = ch.providerId, modelId = ch.modelId)) }
            }
        }
        FieldLabel("图的大小")
        Row { for (size in listOf("1024x1024", "1536x1024", "1024x1536")) { Pill(size, if (img.size == size) MaterialTheme.colorScheme.primary else Ext.c.subtle) { c.updateSettings { it.copy(imageGen = it.imageGen.copy(size = size)) } }; Spacer(Modifier.width(6.dp)) } }
        // Any text that parses as a Double is saved. Text that does not parse is ignored.
        TextSetting("画坏了重画最多花多少（元）", "手脚画畸形时自动重画，花到这个数就停", img.retryBudget.toString()) { v -> v.toDoubleOrNull()?.let { b -> c.updateSettings { it.copy(imageGen = it.imageGen.copy(retryBudget = b)) } } }
        // Only the first edit candidate is mentioned. The others are not shown.
        val edit = MediaPick.editCandidates(st).firstOrNull()
        Text(if (edit == null) "改图要千问AI平台的 Key。" else "改图会用 ${edit.modelId}（${edit.note}）", color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("画一张试试，看看效果和速度。", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, color = Ext.c.subtle)
            Button({
                // Tests the stored choice if it is still among the candidates. Otherwise, covering
                // auto and stale selections, it tests the first candidate.
                val ch = choices.firstOrNull { it.providerId == img.providerId && it.modelId == img.modelId } ?: choices.first()
                testing = true; result = null; picture = null
                c.scope.launch {
                    val r = c.backend.call(Command.TestImage(ch.providerId, ch.modelId))
                    result = r.ok to r.message
                    // r.data is decoded from Base64 and then into an image. Any failure on the way
                    // leaves picture null, while the text result is still shown.
                    if (r.ok) picture = runCatching { platform.decodeImage(Base64.decode(r.data)) }.getOrNull()
                    testing = false
                }
            }, enabled = !testing) { Text(if (testing) "正在画…" else "画一张") }
        }
        picture?.let { Image(it, "试画的图", Modifier.fillMaxWidth().heightIn(max = 320.dp)) }
        // Dismissing the result also clears the test picture.
        result?.let { (ok, msg) -> TestResultBox(ok, msg) { result = null; picture = null } }
    }
    Spacer(Modifier.height(12.dp))
    SectionCard {
        SwitchRow("做视频", "要千问AI平台或 MiniMax 的 Key；一条几毛到几块钱", vid.enabled) { v -> c.updateSettings { it.copy(videoGen = it.videoGen.copy(enabled = v)) } }
        val models = VideoPick.modelsFor(st.providers)
        if (vid.enabled && models.isNotEmpty()) {
            val m = VideoPick.model(vid.modelId)
            FieldLabel("用哪个模型")
            // Choosing a video model also clears providerId.
            for (vm in models) RadioRow(vm.id == m.id, vm.label, vm.id) { c.updateSettings { it.copy(videoGen = it.videoGen.copy(modelId = vm.id, providerId = "")) } }
            FieldLabel("清晰度")
            Row { for (r in m.resolutions) { Pill(r, if (vid.resolution == r) MaterialTheme.colorScheme.primary else Ext.c.subtle) { c.updateSettings { it.copy(videoGen = it.videoGen.copy(resolution = r)) } }; Spacer(Modifier.width(6.dp)) } }
            FieldLabel("画面比例")
            FlowRowCompat { for (r in m.ratios) { Pill(r, if (vid.ratio == r) MaterialTheme.colorScheme.primary else Ext.c.subtle) { c.updateSettings { it.copy(videoGen = it.videoGen.copy(ratio = r)) } }; Spacer(Modifier.width(6.dp)) } }
            FieldLabel("时长：${vid.duration} 秒")
            // The slider is shown only when the range spans more than one value. steps = max - min
            // - 1 gives one stop per whole second: min 5 and max 10 give 4 inner steps, so the
            // values are 5, 6, 7, 8, 9 and 10. A stored duration outside the range is drawn
            // clamped.
            if (m.maxSec > m.minSec) Slider(vid.duration.toFloat().coerceIn(m.minSec.toFloat(), m.maxSec.toFloat()), { v -> c.updateSettings { it.copy(videoGen = it.videoGen.copy(duration = v.toInt())) } },
                valueRange = m.minSec.toFloat()..m.maxSec.toFloat(), steps = (m.maxSec - m.minSec - 1).coerceAtLeast(0))
            if (m.audioSwitch) SwitchRow("带声音", "配上音效和对白", vid.audio) { v -> c.updateSettings { it.copy(videoGen = it.videoGen.copy(audio = v)) } }
            TextSetting("做视频时的要求", "每次做视频都带上，比如画风", vid.promptGuide, singleLine = false) { v -> c.updateSettings { it.copy(videoGen = it.videoGen.copy(promptGuide = v)) } }
        }
    }
}

// ── Word / Excel / PPT ───────────────────────────────────────

/** 只改「我的文档」那部分设置。 */
internal fun saveDocSettings(ctl: AppController, f: (DocSettings) -> DocSettings) = ctl.updateSettings { it.copy(docs = f(it.docs)) }

@Composable
fun OfficePage(c: AppController) {
    val platform = LocalPlatform.current
    val st by c.backend.store.state.collectAsState()
    val docs = st.settings.docs
    val info = st.docIndex
    // With no explicit folders, the default list is the index roots minus the roots that come from
    // WeChat.
    val folders = docs.folders.ifEmpty { info.roots.filterNot { it in info.weixinRoots } }
    PageHeader("Word / Excel / PPT", "AI 能读你电脑、手机里的 Word、Excel、PPT、PDF，也能照你说的写出来。「我的文档」收录下面这些文件夹。")
    SectionCard {
        SwitchRow("收录我的文档", "收录了才能在聊天里说「找一下我那份……」", docs.enabled) { v -> saveDocSettings(c) { it.copy(enabled = v) } }
        FieldLabel("收录哪些文件夹", if (docs.folders.isEmpty()) "现在用的是默认的几个文件夹" else "")
        for (f in folders) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(f, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Removing a folder writes folders minus f. When the defaults were showing, this turns
            // the remaining defaults into an explicit list.
            IconButton({ saveDocSettings(c) { it.copy(folders = folders - f) } }, Modifier.size(32.dp), content = S.removeModelIcon)
        }
        Row {
            OutlinedButton({ c.scope.launch { pickDocFolder(platform, docs, info, c) } }, content = ComposableSingletonsOfficePage.changeFolderLabel)
            // An empty list means "use the defaults" again.
            if (docs.folders.isNotEmpty()) TextButton({ saveDocSettings(c) { it.copy(folders = emptyList()) } }, content = ComposableSingletonsOfficePage.restoreDefaultLabel)
            TextButton({ c.run(Command.DocScan) }, enabled = !info.scanning) { Text("重新扫一遍") }
        }
        SwitchRow("也收录微信里收到的文件", "微信存下来的文档也能搜", docs.includeWeixin) { v -> saveDocSettings(c) { it.copy(includeWeixin = v) } }
        // The if/else binds only to the non-scanning text, so the scan time follows the file
        // count. While scanning, only the progress is shown.
        Text(if (info.scanning) "正在收录… ${info.progress}" else "收录了 ${info.count} 个文件" + if (info.scannedAt > 0) "（${formatTime(info.scannedAt)}）" else "",
            color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
        // The permission prompt appears only if the index reports it is needed and the platform
        // can open its settings page.
        if (info.needPermission && platform.canOpenAppSettings) {
            Text("要先允许 AI集训营 读手机里的文件。", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
            OutlinedButton({ platform.openAppSettings() }, content = WX.openAppSettingsText)
        }
        // 换了文件夹，按意思搜的那份要重算。
        if (st.settings.semantic.docsOn) TextButton({ c.scope.launch { semanticRebuild(c, listOf(SemanticUi.DOCS)) } }, content = ComposableSingletonsSemanticUi.recalculateLabel)
    }
}

// ── Code 栏 ──────────────────────────────────────────────────

@Composable
fun CodeSettingsPage(c: AppController) {
    val platform = LocalPlatform.current
    val st by c.backend.store.state.collectAsState()
    val code = st.settings.code
    // Same pattern as the memory page, but for the code section of the settings.
    fun save(f: (com.ixratix.jixunying.model.CodeSettings) -> com.ixratix.jixunying.model.CodeSettings) = c.updateSettings { it.copy(code = f(it.code)) }
    // The extra note appears only on a phone that is not in remote mode.
    PageHeader("Code 栏", "让 AI 在电脑上读写代码、跑命令。" + if (!platform.isDesktop && !c.remoteMode) "Code 栏在电脑上用：手机切到电脑后，这里改的是电脑上的。" else "")
    SectionCard {
        FieldLabel("Claude Code")
        ClaudeReadyCard(c)
        TextButton({ platform.openUrl(ClaudeSetup.DOCS) }) { Text("官方安装说明") }
        TextSetting("claude.exe 的位置", "装在别的地方才要填", code.claudePath) { v -> save { it.copy(claudePath = v) } }
    }
    Spacer(Modifier.height(12.dp))
    // Cards for the connected agents other than CLAUDE and OWN. key(d.id) keeps each card's
    // remembered status tied to its agent.
    for (d in AgentProfiles.defaults.filter { it.connected && it.id != AgentProfiles.CLAUDE && it.id != AgentProfiles.OWN }) key(d.id) {
        // Status codes: "" means not checked yet, null means a check is running (the button is
        // disabled), and any other text is the result. ok chooses the success or error color.
        val status = remember { mutableStateOf<String?>("") }
        val ok = remember { mutableStateOf<Boolean?>(null) }
        SectionCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(d.name, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                TextButton({ c.scope.launch { checkAgentStatus(c, d.id, status, ok) } }, enabled = status.value != null) { Text("检查") }
            }
            when (val s = status.value) {
                null -> Text("正在检查…", color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
                "" -> Unit
                else -> Text(s, color = if (ok.value == true) Ext.c.success else MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
            }
            // The path field is shared: CODEX reads and writes codexPath, and every other agent
            // shown here uses geminiPath.
            val path = if (d.id == AgentProfiles.CODEX) code.codexPath else code.geminiPath
            TextSetting("程序的位置", "装在别的地方才要填", path) { v -> save { if (d.id == AgentProfiles.CODEX) it.copy(codexPath = v) else it.copy(geminiPath = v) } }
        }
        Spacer(Modifier.height(12.dp))
    }
    SectionCard {
        FieldLabel("各家读哪些说明文件", "项目里的 CLAUDE.md、AGENTS.md 这类；不填用默认")
        for (d in AgentProfiles.defaults) {
            Text(d.name, style = MaterialTheme.typography.bodyMedium)
            Text(d.about, color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
            // Each field saves together with the other's current value, reads joined with "、", so
            // editing one field never wipes the other.
            TextSetting("读的文件", "", AgentProfiles.reads(code, d.id).joinToString("、"), d.reads) { v -> save { AgentProfiles.save(it, d.id, v, AgentProfiles.rules(it, d.id)) } }
            TextSetting("额外的规矩", "", AgentProfiles.rules(code, d.id), singleLine = false) { v -> save { AgentProfiles.save(it, d.id, AgentProfiles.reads(it, d.id).joinToString("、"), v) } }
        }
    }
    Spacer(Modifier.height(12.dp))
    SectionCard {
        // Same status convention as the agent cards. LaunchedEffect(Unit) runs one check when the
        // card first enters composition.
        val ghStatus = remember { mutableStateOf<String?>("") }
        val ghOk = remember { mutableStateOf<Boolean?>(null) }
        LaunchedEffect(Unit) { checkGitHubStatus(c, ghStatus, ghOk) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("GitHub", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            // The login button appears only after a check has set ghOk to false.
            if (ghOk.value == false) TextButton({ c.run(Command.GitHubLogin) }) { Text("登录 GitHub") }
            TextButton({ c.scope.launch { checkGitHubStatus(c, ghStatus, ghOk) } }, enabled = ghStatus.value != null) { Text("重新检查") }
        }
        Text(ghStatus.value ?: "正在检查…", color = if (ghOk.value == false) MaterialTheme.colorScheme.error else Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
        TextSetting("gh 的位置", "GitHub CLI 装在别的地方才要填", code.ghPath) { v -> save { it.copy(ghPath = v) } }
    }
    Spacer(Modifier.height(12.dp))
    SectionCard {
        FieldLabel("跑命令")
        Row { for (sh in listOf("powershell", "cmd", "bash")) { Pill(sh, if (code.shell == sh) MaterialTheme.colorScheme.primary else Ext.c.subtle) { save { it.copy(shell = sh) } }; Spacer(Modifier.width(6.dp)) } }
        // Both limits accept only positive integers. Zero, negatives and non-numbers are ignored.
        TextSetting("一条命令最多跑多久（秒）", "", code.commandTimeoutSec.toString()) { v -> v.toIntOrNull()?.takeIf { it > 0 }?.let { n -> save { it.copy(commandTimeoutSec = n) } } }
        TextSetting("一次任务最多走多少步", "", code.maxSteps.toString()) { v -> v.toIntOrNull()?.takeIf { it > 0 }?.let { n -> save { it.copy(maxSteps = n) } } }
        SwitchRow("让 AI 用手机的本事", "拍照、定位这类；默认关", code.allowPhone) { v -> save { it.copy(allowPhone = v) } }
        TextSetting("改完文件后跑", "比如格式化；空着不跑", code.hookAfterEdit) { v -> save { it.copy(hookAfterEdit = v) } }
        TextSetting("任务做完后跑", "比如跑测试；空着不跑", code.hookAfterTask) { v -> save { it.copy(hookAfterTask = v) } }
        // The placeholder shows LocalModel's default folder when the workspace is empty.
        TextSetting("本地模型的工作区", "本地模型只能在这里面写文件", code.localWorkspace, LocalModel.FOLDER) { v -> save { it.copy(localWorkspace = v) } }
        TextSetting("本地模型守的规矩", "", code.localRules, LocalModel.DEFAULT_RULES, singleLine = false) { v -> save { it.copy(localRules = v) } }
        AutoSaveHint()
    }
    Spacer(Modifier.height(12.dp))
    McpCard(c, code.mcpServers) { list -> save { it.copy(mcpServers = list) } }
}

/** MCP 服务：一行一个，能测、能删，下面加新的。 */
@Composable
private fun McpCard(c: AppController, servers: List<McpServerConfig>, save: (List<McpServerConfig>) -> Unit) {
    // Drafts for the add form. They are cleared after each add.
    var name by remember { mutableStateOf("") }
    var command by remember { mutableStateOf("") }
    SectionCard {
        FieldLabel("MCP 服务", "给 AI 加工具：填启动命令（或 http 地址）")
        for (s in servers) Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(s.name, style = MaterialTheme.typography.bodyMedium)
                // URL servers show their address. Command servers show the command and its
                // arguments joined with spaces.
                Text(s.url.ifBlank { (listOf(s.command) + s.args).joinToString(" ") }, color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Servers are matched by name, so entries that share a name are toggled and deleted
            // together.
            AppSwitch(s.enabled, { v -> save(servers.map { if (it.name == s.name) it.copy(enabled = v) else it }) })
            TextButton({ c.run(Command.McpTest(s)) }) { Text("测一下") }
            TextButton({ save(servers.filter { it.name != s.name }) }, content = S.deleteCommandText)
        }
        AppTextField(name, { name = it }, placeholder = "名字，比如 filesystem")
        AppTextField(command, { command = it }, placeholder = "npx -y @modelcontextprotocol/server-filesystem D:\\work")
        TextButton({
            val t = command.trim()
            // Input starting with "http" becomes a URL server. Anything else is split on
            // whitespace: "npx -y pkg D:\\work" gives the command "npx" and the arguments ["-y",
            // "pkg", "D:\\work"]. Trimming first keeps the first token non-empty.
            val s = if (t.startsWith("http")) McpServerConfig(name.trim(), url = t) else t.split(Regex("\\s+")).let { McpServerConfig(name.trim(), it.first(), it.drop(1)) }
            // Any entry with the same name is dropped first, so re-adding a name replaces that
            // entry and moves it to the end.
            save(servers.filter { it.name != s.name } + s); name = ""; command = ""
        }, enabled = name.isNotBlank() && command.isNotBlank(), content = S.addCommandText)
    }
}

// ── 微信 ─────────────────────────────────────────────────────

@Composable
fun WeixinPage(c: AppController) {
    val st by c.backend.store.state.collectAsState()
    val remote by c.hub.remote.collectAsState()
    val wx = st.weixin
    val ws = st.settings.weixin
    val busy = remember { mutableStateOf(false) }
    var backupOf by remember { mutableStateOf<String?>(null) }
    var backup by remember { mutableStateOf("") }
    PageHeader("微信", "绑了微信助理，在微信里给它发消息，AI 就替你答。")
    // With no bots and nothing bound, the page offers to import the assistant from the paired
    // computer. This appears only when paired and not already in remote mode.
    if (wx.bots.isEmpty() && !wx.bound) {
        SectionCard(content = WX.noAssistantNotice)
        val r = remote
        if (r != null && !c.remoteMode) {
            Spacer(Modifier.height(8.dp))
            // busy is set before the launch and passed into shareWeixinAndImport, which holds the
            // button disabled in the meantime.
            OutlinedButton({ busy.value = true; c.scope.launch { shareWeixinAndImport(r, c, busy) } }, enabled = !busy.value) { Text(if (busy.value) "正在接过来…" else "把电脑上的微信助理接到这台手机") }
        }
    } else {
        if (wx.status.isNotBlank()) Text(wx.status, color = Ext.c.subtle, style = MaterialTheme.typography.bodySmall)
        for (b in wx.bots) {
            SectionCard(Modifier.padding(bottom = 8.dp)) {
                // The title falls back from the name to the user id to the bot id, taking the
                // first one that is not blank.
                Text(b.name.ifBlank { b.userId.ifBlank { b.botId } }, style = MaterialTheme.typography.titleSmall)
                Text(listOf(b.status, if (b.answering) "正在答" else "", if (b.lastMessageAt > 0) "最近一条 ${formatTime(b.lastMessageAt)}" else "").filter { it.isNotBlank() }.joinToString(" · "),
                    color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
                if (b.lastText.isNotBlank()) Text(b.lastText, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                SwitchRow("读发来的文件", "PDF、Word、Excel 这些也交给 AI 读", b.readFiles) { v -> c.run(Command.WeixinSetReadFiles(b.botId, v)) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("备用：${b.backup.ifBlank { "没设" }}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    // Opens the backup dialog with this bot's current value as the draft.
                    TextButton({ backupOf = b.botId; backup = b.backup }) { Text("改") }
                }
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    SectionCard {
        SwitchRow("微信助理答话", "关掉后微信里发来的消息先不答", ws.enabled) { v -> c.updateSettings { it.copy(weixin = it.weixin.copy(enabled = v)) } }
        SwitchRow("让它联网搜", "问到最新的事会先搜一下", ws.webSearch) { v -> c.updateSettings { it.copy(weixin = it.weixin.copy(webSearch = v)) } }
        FieldLabel("哪些成员答", "不选就用第一位")
        FlowRowCompat {
            for (m in st.members) {
                val on = m.id in ws.memberIds
                Pill(m.name, if (on) MaterialTheme.colorScheme.primary else Ext.c.subtle) {
                    // Toggles membership. An empty set means the first member answers, as the hint
                    // says.
                    c.updateSettings { it.copy(weixin = it.weixin.copy(memberIds = if (on) it.weixin.memberIds - m.id else it.weixin.memberIds + m.id)) }
                }
                Spacer(Modifier.width(6.dp))
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    SectionCard(content = WX.usageNotes)
    backupOf?.let { id ->
        AppDialog("备用设备", { backupOf = null }, buttons = {
            TextButton({ backupOf = null }, content = WX.cancelBackupText)
            Button({ backupOf = null; c.run(Command.WeixinSetBackup(id, backup.trim())) }, content = WX.saveBackupText)
        }) {
            Text("这台关着的时候，由哪台设备接着答（填设备名，空着就不设）。", color = Ext.c.subtle, style = MaterialTheme.typography.bodySmall)
            AppTextField(backup, { backup = it })
        }
    }
}

// ── 联机 ─────────────────────────────────────────────────────

/** 用配对码（或扫到的码）配对电脑；没配上把原因放进 [error]。 */
internal fun pairPhone(scope: CoroutineScope, error: MutableState<String?>, busy: MutableState<Boolean>, ctl: AppController, token: String) {
    // busy and the old error are reset before the launch. hub.pair returns null on success or a
    // reason, and only success gets the toast.
    busy.value = true
    error.value = null
    scope.launch {
        error.value = ctl.hub.pair(token.trim())
        busy.value = false
        if (error.value == null) ctl.toast("配对好了")
    }
}

@Composable
fun DevicesPage(c: AppController) {
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    val st by c.backend.store.state.collectAsState()
    val remote by c.hub.remote.collectAsState()
    val sync by c.hub.sync.collectAsState()
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var hostCode by remember { mutableStateOf<String?>(null) }
    val clipboard = androidx.compose.ui.platform.LocalClipboardManager.current
    PageHeader("联机", "手机配对电脑：在手机上用电脑上的模型、对话和 Code 栏，聊天记录两边同步。")
    // Copied to a local val so the null check can smart-cast. Delegated properties can't be
    // smart-cast.
    val r = remote
    if (r != null) {
        SectionCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DV.computerIcon()
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(r.host.hostName.ifBlank { "电脑" }, style = MaterialTheme.typography.titleSmall)
                    val conn by r.conn.collectAsState()
                    Text(when (val x = conn) { is com.ixratix.jixunying.client.ConnState.Connected -> "连着"; is com.ixratix.jixunying.client.ConnState.Failed -> "没连上：${x.reason}"; else -> "正在连…" },
                        color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
                }
            }
            // Priority order: running, then an error, then the last sync time, then "never
            // synced".
            Text(when {
                sync.running -> "正在同步…"
                sync.error.isNotBlank() -> "同步出错：${sync.error}"
                sync.lastAt > 0 -> "${formatTime(sync.lastAt)}同步过：${sync.summary}"
                else -> "还没同步过"
            }, color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
            Row {
                // switchToRemote returns a message only when there is something to tell the user,
                // and that message is toasted.
                if (!c.remoteMode) Button({ c.hub.switchToRemote()?.let { c.toast(it) } }, content = DV.switchToComputerText)
                Spacer(Modifier.width(8.dp))
                TextButton({ c.hub.unpair() }, content = DV.unpairText)
            }
        }
    } else {
        SectionCard {
            FieldLabel("配对电脑", "电脑上打开 AI集训营：设置 → 联机，复制配对码发到手机上粘贴，或者扫电脑上的二维码")
            AppTextField(code, { code = it }, placeholder = "粘贴配对码")
            Row {
                Button({ pairPhone(scope, error, busy, c, code) }, enabled = !busy.value && code.isNotBlank(), content = DV.pairWithCodeText)
                Spacer(Modifier.width(8.dp))
                // QR pairing is offered only on non-desktop platforms.
                if (!platform.isDesktop) OutlinedButton({ scope.launch { scanPhoneQr(platform, scope, error, busy, c) } }, enabled = !busy.value) { Text("扫码配对") }
            }
            if (busy.value) Text("正在配对…电脑要开着", color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall) }
        }
    }
    // 配对码只有电脑自己给得出：手机上（切到电脑时也一样）要不到
    if (platform.isDesktop) {
        Spacer(Modifier.height(12.dp))
        SectionCard {
            FieldLabel("再配一台手机", "电脑给的配对码，十分钟内有效")
            hostCode?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Row {
                // A successful call replaces hostCode, so asking again shows the new code. A
                // failure toasts the message and keeps the old code.
                fun fetch() = c.scope.launch { val x = c.backend.call(Command.NewPairingCode); if (x.ok) hostCode = x.data else c.toast(x.message) }
                if (hostCode == null) OutlinedButton({ fetch() }) { Text("要一个配对码") }
                else {
                    // Reached only in the branch where hostCode is not null.
                    OutlinedButton({ clipboard.setText(androidx.compose.ui.text.AnnotatedString(hostCode!!)); c.toast("复制好了") }, content = DV.copyPairingCodeButtonContent)
                    Spacer(Modifier.width(8.dp))
                    TextButton({ fetch() }, content = DV.newPairingCodeButtonContent)
                }
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    SectionCard {
        val relay = st.settings.relay
        SwitchRow("经中转服务器连", "手机和电脑不在一个网里时用", relay.enabled) { v -> c.updateSettings { it.copy(relay = it.relay.copy(enabled = v)) } }
        // The draft is one broker per line, reset whenever the stored list changes.
        var brokers by remember(relay.brokers) { mutableStateOf(relay.brokers.joinToString("\n")) }
        FieldLabel("中转服务器", "一行一个，两边要填得一样")
        AppTextField(brokers, { brokers = it }, singleLine = false)
        Row {
            // Lines are trimmed and empty ones dropped, so blank lines and stray spaces never
            // reach the stored list.
            OutlinedButton({ c.updateSettings { it.copy(relay = it.relay.copy(brokers = brokers.lines().map(String::trim).filter(String::isNotEmpty))) } }, content = DV.applyBrokersText)
            // Replaces the list with RelaySettings.DEFAULT_BROKERS, no matter what the draft
            // holds.
            TextButton({ c.updateSettings { it.copy(relay = it.relay.copy(brokers = RelaySettings.DEFAULT_BROKERS)) } }, content = DV.restoreDefaultBrokersText)
        }
    }
}
