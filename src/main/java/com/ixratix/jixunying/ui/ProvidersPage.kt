/*
 * Settings pages for model providers and AI members. Each page collects the backend store state
 * and keeps local flags for which dialog is open. Choosing a preset or template builds a new draft
 * with a random UUID and opens the edit dialog. The edit dialog's delete button closes it and
 * opens a confirmation, which sends the delete command. A dialog counts as new while the store has
 * no entry with its id. Edits stay in remembered state until saved. The provider dialog saves its
 * draft before fetching models, testing or signing in, because the engine finds providers by id.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.MemberTemplates
import com.ixratix.jixunying.model.MemoryTombstone
import com.ixratix.jixunying.model.ModelInfo
import com.ixratix.jixunying.model.ModelNotes
import com.ixratix.jixunying.model.PeerConfig
import com.ixratix.jixunying.model.Presets
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.Thinking
import java.util.UUID
import kotlinx.coroutines.launch
import com.ixratix.jixunying.ui.ComposableSingletonsSettingsScreen as S

/** 模型服务：列出已加的服务商，从预设添加，编辑 Key、地址和模型，删除。 */
@Composable
fun ProvidersPage(c: AppController) {
    val st by c.backend.store.state.collectAsState()
    // The starting value comes from c.debug with this key, so the preset picker can be open on
    // first composition. After that, remember keeps whatever the buttons set.
    var picking by remember { mutableStateOf(c.debug("addprovider")) }
    var editing by remember { mutableStateOf<ProviderConfig?>(null) }
    var deleting by remember { mutableStateOf<ProviderConfig?>(null) }
    Row(verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) { PageHeader("模型服务", "每家填上自己的 Key。Key 只存在这台设备上，聊天时直接发给那一家。") }
        Button({ picking = true }, content = S.addProviderButtonContent)
    }
    // With no providers only this card appears, and the loop below draws nothing.
    if (st.providers.isEmpty()) SectionCard(content = S.emptyProvidersContent)
    for (p in st.providers) {
        SectionCard(Modifier.padding(bottom = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(p.name, style = MaterialTheme.typography.titleSmall)
                    Text(
                        listOf(p.baseUrl, "${p.models.size} 个模型", if (p.apiKey.isBlank() && !Presets.isChatGpt(p)) "还没填 Key" else "").filter { it.isNotBlank() }.joinToString(" · "),
                        color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                IconButton({ editing = p }, content = S.editProviderIcon)
            }
        }
    }
    if (picking) AppDialog("添加服务商", { picking = false }) {
        for (pr in Presets.all) RadioRow(false, pr.name, pr.baseUrl.ifBlank { "自己填 OpenAI 兼容的地址" }) {
            picking = false
            // The new config is not in the store yet, so ProviderDialog treats it as new.
            // Dismissing that dialog discards it without sending any command.
            editing = ProviderConfig(UUID.randomUUID().toString(), pr.name, pr.baseUrl, presetId = pr.id, kind = pr.kind)
        }
    }
    // onDelete clears editing before setting deleting, so the editor and the confirmation never
    // show together.
    editing?.let { p -> ProviderDialog(c, p, onDismiss = { editing = null }, onDelete = { editing = null; deleting = p }) }
    deleting?.let { p ->
        AppDialog("删除「${p.name}」？", { deleting = null }, buttons = {
            TextButton({ deleting = null }, content = S.cancelDeleteProviderText)
            Button({ deleting = null; c.run(Command.DeleteProvider(p.id)) }, content = S.confirmDeleteProviderText)
        }, content = S.deleteProviderDialogBody)
    }
}

/** 一家服务商的编辑框：名字、地址、Key、模型列表（拉取 / 手加 / 移除）和测一下。 */
@Composable
private fun ProviderDialog(c: AppController, start: ProviderConfig, onDismiss: () -> Unit, onDelete: () -> Unit) {
    val platform = LocalPlatform.current
    val st by c.backend.store.state.collectAsState()
    // Decided by a store lookup on each composition, so it turns false if the store comes to hold
    // this id while the dialog is open. That switches the title and shows the delete button.
    val isNew = st.provider(start.id) == null
    var name by remember { mutableStateOf(start.name) }
    var baseUrl by remember { mutableStateOf(start.baseUrl) }
    var apiKey by remember { mutableStateOf(start.apiKey) }
    // presetId and models are kept as MutableState objects rather than delegates, so they can be
    // handed to providerDialogFetchModels, which may write to them.
    val presetId = remember { mutableStateOf(start.presetId) }
    val models = remember { mutableStateOf(start.models) }
    var newModel by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Defaults to the first model's id, or "" when there are no models. The test button stays
    // disabled while it is blank.
    var testModel by remember { mutableStateOf(start.models.firstOrNull()?.id.orEmpty()) }
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val chatgpt = Presets.isChatGpt(start)
    // Builds the config that gets saved. Text fields are trimmed, a blank name falls back to
    // start.name, and every field not listed keeps its value from start through copy.
    fun draft() = start.copy(name = name.trim().ifBlank { start.name }, baseUrl = baseUrl.trim(), apiKey = apiKey.trim(), presetId = presetId.value, models = models.value)
    // 先存下来，引擎才认得这家（拉模型、测一下都按 id 找）。
    fun withSaved(block: suspend () -> Unit) {
        // Set before the launch so the buttons that check busy disable at once. It is reset after
        // the block finishes, whether or not the save succeeded.
        busy = true
        c.scope.launch {
            val r = c.backend.call(Command.SaveProvider(draft()))
            // The block runs only when SaveProvider succeeded. Otherwise the backend's message is
            // toasted and nothing else happens.
            if (r.ok) block() else c.toast(r.message)
            busy = false
        }
    }
    // ChatGPT 登录好了，引擎会自己拉一遍型号。
    val engineModels = st.provider(start.id)?.models
    // Keyed on the store's model list for this id. The effect runs on first composition and again
    // whenever that list changes, for example after the engine fetches models for this provider.
    LaunchedEffect(engineModels) { providerDialogFetchModels(engineModels, presetId, models) }
    AppDialog(if (isNew) "添加${start.name}" else start.name, onDismiss, 560.dp, buttons = {
        if (!isNew) TextButton(onDelete, content = S.deleteProviderText)
        Button({ c.run(Command.SaveProvider(draft())); onDismiss() }, content = S.saveProviderText)
    }) {
        FieldLabel("名字")
        AppTextField(name, { name = it })
        Spacer(Modifier.height(8.dp))
        // The ChatGPT preset uses account sign-in instead of the address and key fields.
        if (chatgpt) {
            FieldLabel("ChatGPT 账号", "用 ChatGPT 的付费账号登录，不用 Key")
            val g = st.chatgpt
            Text(if (g.signedIn) "已登录：${g.email}" else "还没登录", style = MaterialTheme.typography.bodyMedium)
            if (g.error.isNotBlank()) Text(g.error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
            // Saves first, then asks for sign-in. A successful reply with non-blank data is opened
            // as a URL, a success with blank data does nothing, and a failure toasts its message.
            OutlinedButton({ withSaved { val r = c.backend.call(Command.ChatGptSignIn); if (r.ok && r.data.isNotBlank()) platform.openUrl(r.data) else if (!r.ok) c.toast(r.message) } },
                enabled = !busy && !g.signingIn, content = S.goLoginText)
        } else {
            FieldLabel("地址", "OpenAI 兼容的接口地址，一般不用改")
            AppTextField(baseUrl, { baseUrl = it }, placeholder = "https://…/v1")
            Spacer(Modifier.height(8.dp))
            FieldLabel("API Key")
            AppTextField(apiKey, { apiKey = it }, placeholder = "sk-…")
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("模型（${models.value.size}）", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
            OutlinedButton({
                withSaved {
                    val r = c.backend.call(Command.FetchModels(start.id))
                    // Reads c.backend.store.state.value directly instead of the collected st, so
                    // it sees the store as it is after the call. If the provider is missing, the
                    // local list is kept.
                    if (r.ok) models.value = c.backend.store.state.value.provider(start.id)?.models ?: models.value
                    // When the backend sends no message, a default is chosen from r.ok.
                    c.toast(r.message.ifBlank { if (r.ok) "拉好了" else "没拉到" })
                }
            }, enabled = !busy, content = S.fetchModelsButtonContent)
        }
        // Sorting is for display only. models.value keeps its order, and that order is what gets
        // saved.
        for (m in models.value.sortedBy { ModelNotes.rank(it.id) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(m.id, style = MaterialTheme.typography.bodyMedium)
                    // Up to three tags, with nulls dropped: vision, image generation, and the note
                    // from ModelNotes when there is one.
                    val tags = listOfNotNull(if (m.vision) "看图" else null, if (m.imageGen) "画图" else null, ModelNotes.of(m.id)?.text)
                    if (tags.isNotEmpty()) Text(tags.joinToString(" · "), color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
                }
                // Removes by id from the local list only. The store changes when the draft is
                // saved.
                IconButton({ models.value = models.value.filter { it.id != m.id } }, Modifier.size(32.dp), content = S.removeModelIcon)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppTextField(newModel, { newModel = it }, Modifier.weight(1f), placeholder = "手动加一个模型名")
            TextButton({
                val id = newModel.trim()
                // The trimmed name is added only if it is non-empty and no model has that id, so
                // adding "gpt-x" twice keeps one entry. The input is cleared in every case.
                if (id.isNotEmpty() && models.value.none { it.id == id }) models.value = models.value + ModelInfo(id)
                newModel = ""
            }, content = S.addModelText)
        }
        if (models.value.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                SelectBox(testModel.ifBlank { "挑一个模型" }, Modifier.weight(1f)) { close ->
                    models.value.forEach { m -> DropdownMenuItem({ Text(m.id) }, { testModel = m.id; close() }) }
                }
                // Saves the draft, then tests the chosen model. The outcome is kept as an (ok,
                // message) pair for TestResultBox, and dismissing the box sets it back to null.
                TextButton({ withSaved { val r = c.backend.call(Command.TestProvider(start.id, testModel)); result = r.ok to r.message } }, enabled = !busy && testModel.isNotBlank()) { Text("测一下") }
            }
            result?.let { (ok, msg) -> TestResultBox(ok, msg) { result = null } }
        }
    }
}

/** AI 成员：谁用哪家的哪个模型、人设、思考。 */
@Composable
fun MembersPage(c: AppController) {
    val st by c.backend.store.state.collectAsState()
    var editing by remember { mutableStateOf<Member?>(null) }
    var picking by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<Member?>(null) }
    Row(verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) { PageHeader("AI 成员", "每位成员用一个模型、有自己的人设。一个对话里可以拉好几位一起答。") }
        Button({ picking = true }, content = S.addMemberButtonContent)
    }
    // Without providers a new member gets empty provider and model ids, so this card links to the
    // providers tab. Existing members are still listed below.
    if (st.providers.isEmpty()) {
        SectionCard {
            Text("先到「模型服务」加一家，成员才有模型可用。", style = MaterialTheme.typography.bodySmall, color = Ext.c.subtle)
            TextButton({ c.openSettings(SettingsTab.PROVIDERS) }, content = S.goAddProviderText)
        }
        Spacer(Modifier.height(8.dp))
    }
    for (m in st.members) {
        SectionCard(Modifier.padding(bottom = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(m.name, style = MaterialTheme.typography.titleSmall)
                    val p = st.provider(m.providerId)
                    // "Not configured" appears when the member's provider no longer resolves or
                    // its model id is blank.
                    Text(if (p == null || m.modelId.isBlank()) "未配置模型" else "${p.name} · ${m.modelId}", color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
                }
                IconButton({ editing = m }, content = S.editMemberIcon)
            }
        }
    }
    if (picking) AppDialog("添加成员", { picking = false }) {
        // The first provider and its first model are the defaults. Either falls back to "" when
        // missing, and the member list then shows it as not configured.
        val first = st.providers.firstOrNull()
        fun pick(name: String, prompt: String) {
            picking = false
            editing = Member(UUID.randomUUID().toString(), name, first?.id.orEmpty(), first?.models?.firstOrNull()?.id.orEmpty(), prompt)
        }
        RadioRow(false, "从空白开始", "名字、人设都自己填") { pick("新成员", "") }
        // Each template uses its bio as the starting persona prompt. The blank row above uses an
        // empty prompt.
        for (t in MemberTemplates.all) RadioRow(false, "${t.avatar} ${t.name}", t.bio) { pick(t.name, t.bio) }
    }
    editing?.let { m -> MemberDialog(c, m, onDismiss = { editing = null }, onDelete = { editing = null; deleting = m }) }
    deleting?.let { m ->
        AppDialog("删除「${m.name}」？", { deleting = null }, buttons = {
            TextButton({ deleting = null }, content = S.cancelDeleteMemberText)
            // 删成员没有单独的命令：交一块墓碑给配置合并，它就不在了（同步时也不会复活）。
            Button({ deleting = null; c.run(Command.SyncConfig(PeerConfig(deleted = listOf(MemoryTombstone(m.id, System.currentTimeMillis()))))) }, content = S.confirmDeleteMemberText)
        }) { Text("用到它的对话里就少了这位成员。", style = MaterialTheme.typography.bodyMedium) }
    }
}

/**
 * Edit dialog for one member. All edits live in a single MutableState<Member>, and each field
 * handler replaces it with a copy of m that has one field changed. Save writes the whole member
 * through SaveMember. The probe button runs memberDialogProbe on c.scope and passes it the probing
 * and probeOut states to write its progress and output into.
 */
@Composable
private fun MemberDialog(c: AppController, start: Member, onDismiss: () -> Unit, onDelete: () -> Unit) {
    val st by c.backend.store.state.collectAsState()
    val member = remember { mutableStateOf(start) }
    val probing = remember { mutableStateOf(false) }
    val probeOut = remember { mutableStateOf("") }
    // Snapshot for this composition. Handlers copy from it, and every change triggers a
    // recomposition that takes a fresh snapshot.
    val m = member.value
    val provider = st.provider(m.providerId)
    AppDialog(if (st.member(start.id) == null) "添加成员" else start.name, onDismiss, 560.dp, buttons = {
        if (st.member(start.id) != null) TextButton(onDelete, content = S.deleteMemberText)
        Button({ c.run(Command.SaveMember(member.value.copy(name = m.name.trim().ifBlank { "新成员" }))); onDismiss() }, content = S.saveMemberText)
    }) {
        FieldLabel("名字")
        AppTextField(m.name, { member.value = m.copy(name = it) })
        Spacer(Modifier.height(8.dp))
        FieldLabel("用哪个模型")
        // Lists every model of every provider. Choosing one sets providerId and modelId together,
        // so they always name a pair that appeared in this list.
        SelectBox(if (provider == null || m.modelId.isBlank()) "未配置模型" else "${provider.name} · ${m.modelId}", Modifier.fillMaxWidth()) { close ->
            st.providers.forEach { p ->
                p.models.forEach { mi ->
                    DropdownMenuItem({ Text("${p.name} · ${mi.id}", maxLines = 1, overflow = TextOverflow.Ellipsis) }, { member.value = m.copy(providerId = p.id, modelId = mi.id); close() })
                }
            }
        }
        // The probe row appears only when the chosen provider still exists and a model is set,
        // because the probe needs both.
        if (provider != null && m.modelId.isNotBlank()) Row(verticalAlignment = Alignment.CenterVertically) {
            // probing is set and the old output cleared before the launch. The button stays
            // disabled while probing is true.
            TextButton({ probing.value = true; probeOut.value = ""; c.scope.launch { memberDialogProbe(c, provider, member, probing, probeOut) } }, enabled = !probing.value) {
                Text(if (probing.value) "正在测…" else "测测它能记多长")
            }
            if (probeOut.value.isNotBlank()) Text(probeOut.value, Modifier.weight(1f), color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.height(8.dp))
        FieldLabel("人设", "它是谁、怎么说话、擅长什么")
        AppTextField(m.prompt, { member.value = m.copy(prompt = it) }, Modifier.heightIn(min = 96.dp), placeholder = "比如：资深程序员，回答带可运行的代码。", singleLine = false)
        Spacer(Modifier.height(8.dp))
        FieldLabel("思考", "开了会先想一想再答，慢一点、贵一点")
        // Exactly one of the three rows is checked, the one matching m.thinking.
        for ((t, label) in listOf(Thinking.AUTO to "自动", Thinking.ON to "总是思考", Thinking.OFF to "不思考")) RadioRow(m.thinking == t, label) { member.value = m.copy(thinking = t) }
    }
}
