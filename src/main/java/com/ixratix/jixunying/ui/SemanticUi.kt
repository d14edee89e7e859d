/*
 * Builds the semantic-search settings page: a provider picker, one switch card each for chat
 * history and documents, and three dialogs that show a cost estimate before anything is computed
 * or changed. The SemanticUi helpers turn switch flips and progress records into decisions and
 * display strings, and the composables read store state and call them. Turning a switch on goes
 * through the asking state, a provider change while some section is already computed goes through
 * changing, and a card's rebuild button goes through rebuilding. Each dialog clears its own state
 * on confirm; where settings are saved and a rebuild is sent, the rebuild runs in the callback
 * after the settings update.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.EmbedModels
import com.ixratix.jixunying.model.EmbedPick
import com.ixratix.jixunying.model.ImagePick
import com.ixratix.jixunying.model.ModelPrice
import com.ixratix.jixunying.model.Prices
import com.ixratix.jixunying.model.SemanticEstimatePart
import com.ixratix.jixunying.model.SemanticEstimateResult
import com.ixratix.jixunying.model.SemanticPart
import com.ixratix.jixunying.model.SemanticProgress
import com.ixratix.jixunying.model.SemanticSettings
import com.ixratix.jixunying.model.appJson
import kotlinx.coroutines.launch

/**
 * 语义功能的界面逻辑，全是纯函数，不碰 IO 也不碰 UI。
 */
object SemanticUi {

    /**
     * Section keys. The page also passes the literal strings "history" and "docs", and every
     * two-way choice in this file treats any key other than "history" as documents.
     */
    const val HISTORY = "history"
    const val DOCS = "docs"

    /**
     * 拨了开关之后该往哪走：关掉、先问一声、或者没法开。
     */
    enum class Intent { OFF, ASK, CANT }

    /**
     * Turning off wins before usability is checked, so a section can be switched off even with no
     * provider; want=true with usable=false gives CANT.
     */
    fun intent(want: Boolean, usable: Boolean): Intent = when {
        !want -> Intent.OFF
        usable -> Intent.ASK
        else -> Intent.CANT
    }

    /**
     * 打开某一路的开关，别的设置不动。
     */
    fun turnOn(sem: SemanticSettings, section: String): SemanticSettings =
        if (section == HISTORY) sem.copy(historyOn = true)
        else sem.copy(docsOn = true)

    /** 拨开关的结果：保存什么、要不要问、或者什么都不做。 */
    sealed interface SwitchAction {
        // Carries the complete settings to persist, not only the flipped flag.
        data class Save(val next: SemanticSettings) : SwitchAction
        // Carries the section key, so the estimate dialog prices only that section.
        data class Ask(val section: String) : SwitchAction
        // Turning on is impossible; the caller does nothing and the stored flag stays off.
        data object Nothing : SwitchAction
    }

    /**
     * 拨一下开关该干什么。关掉时只关这一路。
     */
    fun switchAction(sem: SemanticSettings, section: String, want: Boolean, usable: Boolean): SwitchAction =
        when (intent(want, usable)) {
            // Turning off is saved at once with no dialog, and only the named section's flag
            // changes.
            Intent.OFF -> SwitchAction.Save(if (section == HISTORY) sem.copy(historyOn = false) else sem.copy(docsOn = false))
            Intent.ASK -> SwitchAction.Ask(section)
            Intent.CANT -> SwitchAction.Nothing
        }

    /**
     * 开关旁那行字：有在算的就报合起来的进度，否则列出开着的几路。
     */
    fun summary(sem: SemanticSettings, p: SemanticProgress): String {
        // Only running sections count toward the combined figure; a finished section's counts are
        // left out.
        val building = listOf(p.history, p.docs).filter { it.running }
        if (building.isNotEmpty()) {
            val total = building.sumOf { it.total }
            val done = building.sumOf { it.done }
            // Weighted by segment counts, not by averaging percentages: history 30/100 and docs
            // 10/50 give 40*100/150 = 26% with integer division. A zero total shows 0% instead of
            // dividing by zero.
            val pct = if (total > 0) done * 100 / total else 0
            return "正在算 $pct%"
        }
        val parts = buildList {
            if (sem.historyOn) add("聊天记录")
            if (sem.docsOn) add("文档")
        }
        // With both on, history comes first and the labels are joined by the enumeration comma.
        return if (parts.isEmpty()) "已关闭" else parts.joinToString("、")
    }

    /**
     * 某一路的进度说明：出错优先，其次是过期、正在算、没开、没服务商、还没算过。
     */
    fun partLine(part: SemanticPart, on: Boolean, usable: Boolean): String = when {
        // The branch order is the priority: an error hides every other state, and a stale part
        // shows its own text as it is.
        part.error.isNotBlank() -> "出错了：${part.error}"
        part.stale -> part.text
        // Counts are appended only once a total is known, so a run that has not sized its work yet
        // shows just the running text.
        part.running -> "正在算…" + if (part.total > 0) "（已算 ${part.done} / ${part.total} 段）" else ""
        // Off and no-provider are checked only after error, stale and running, so a part still
        // running shows progress even after its switch is turned off.
        !on -> "没开"
        !usable -> "没有能算的服务商"
        // Reached only when on and usable; a zero total here means nothing has been computed yet.
        part.total == 0 -> "还没算过"
        else -> "已算 ${part.done} / ${part.total} 段"
    }

    /**
     * 进度条的百分比：总数为零时是 0，结果收在 0 到 100 之间。
     */
    fun percent(part: SemanticPart): Int =
        if (part.total <= 0) 0
        else (part.done.toLong() * 100 / part.total).toInt().coerceIn(0, 100)

    /**
     * 「再算一次」能不能点：开着、有服务商、不在算，而且算过、过期或出过错。
     */
    fun canRebuild(part: SemanticPart, on: Boolean, usable: Boolean): Boolean =
        on && usable && !part.running && (part.total > 0 || part.done > 0 || part.stale || part.error.isNotBlank())

    /**
     * 算过的几路：有构建时间、算过段数或已过期。
     */
    fun computed(p: SemanticProgress): List<String> = buildList {
        // builtAt, done and stale are each enough on their own; total alone does not count a part
        // as computed.
        if (p.history.builtAt > 0 || p.history.done > 0 || p.history.stale) add(HISTORY)
        if (p.docs.builtAt > 0 || p.docs.done > 0 || p.docs.stale) add(DOCS)
    }

    /** 按第一档的输入单价重算费用；没有单价时费用为空。 */
    fun recost(part: SemanticEstimatePart, price: ModelPrice?): SemanticEstimatePart {
        // Only the first tier's input price is used. A null price and a price with no tiers both
        // give a null cost.
        val first = price?.tiers?.firstOrNull()
        // Price is per million tokens: 2,000,000 tokens at an input price of 0.5 give 2,000,000 *
        // 0.5 / 1,000,000 = 1.0.
        val cost = if (first != null) part.tokens * first.input / 1_000_000.0 else null
        return part.copy(cost = cost)
    }

    /**
     * 只有一路时就是那一路，否则为空。
     */
    fun scopeOf(sections: List<String>): String = if (sections.size == 1) sections.single() else ""

    /**
     * From 10,000 up the count is shown in units of ten thousand with one truncated decimal:
     * 123,456 gives 123456 / 1000 = 123, then 12.3 万字; 10,000 gives 1.0 万字.
     */
    fun charsText(n: Int): String =
        if (n >= 10_000) "${n / 1000 / 10.0} 万字" else "$n 字"

    /** 估价那行字。 */
    fun costText(part: SemanticEstimatePart, currency: String): String {
        // Any currency code other than USD is labelled as yuan.
        val money = if (currency == "USD") "美元" else "元"
        // A null cost means no price was found, which is not the same as a zero cost.
        val c = part.cost ?: return "价格没查到，按它的账单为准"
        val fmt = Prices.fmt(c)
        // If the cost is positive but its formatted text is "0", a "less than 0.0001" phrase
        // replaces the zero; a cost of exactly 0 still shows 0.
        return if (c > 0 && fmt == "0") "粗估不到 0.0001 $money" else "粗估 $fmt $money"
    }
}

/**
 * Matches the section keys by literal string: anything other than "history" is named documents.
 */
private fun sectionName(section: String): String =
    if (section == "history") "聊天记录" else "文档"

@Composable
fun SemanticPage(ctl: AppController) {
    // Collected as Compose state, so every store change recomposes the page and everything below
    // is derived again from it.
    val state by ctl.backend.store.state.collectAsState()
    val semantic = state.settings.semantic
    val progress = state.semanticProgress
    // Only providers passing both the embedding check and ImagePick.usable are listed; the filter
    // reruns only when the provider list changes.
    val providers = remember(state.providers) {
        state.providers.filter { EmbedModels.supports(it) && ImagePick.usable(it) }
    }
    // The pick depends on both the provider list and the semantic settings, so both are remember
    // keys.
    val choice = remember(state.providers, semantic) { EmbedPick.pick(state) }
    val auto = EmbedPick.isAuto(state)
    // A null pick makes the page unusable: cards are dimmed, switch-on does nothing and the
    // no-provider card is shown.
    val usable = choice != null
    // Only the first listed provider with the custom preset drives the model-name field.
    val custom = providers.firstOrNull { it.presetId == "custom" }
    // 「自定义」那家要自己填模型名，选中它（或自动挑到它）时才露出输入框
    val showModel = custom != null && (
        choice?.platform == "custom" ||
            (auto && semantic.model.isNotBlank()) ||
            (semantic.providerId == custom.id && (choice == null || choice.platform == "custom"))
        )
    // Without a provider, the cards are drawn at 45% opacity.
    val dim = if (usable) 1f else 0.45f

    // debugDialog 让调试时直接弹出对应的对话框
    var asking by remember {
        // Section whose switch-on is waiting in the cost dialog; null means no dialog.
        mutableStateOf<String?>(if (ctl.debugDialog == "estimate") "history" else null)
    }
    var rebuilding by remember {
        // Sections to rebuild while the rebuild dialog is open.
        mutableStateOf<List<String>?>(if (ctl.debugDialog == "rebuild") listOf("history") else null)
    }
    var changing by remember {
        // Pending settings plus the computed sections they would invalidate; the settings are
        // saved only if the user confirms.
        mutableStateOf<Pair<SemanticSettings, List<String>>?>(
            if (ctl.debugDialog == "change") {
                semantic.copy(providerId = "") to listOf("history", "docs")
            } else {
                null
            }
        )
    }

    // Replaces only the semantic part of the settings through the controller.
    fun save(next: SemanticSettings) {
        ctl.updateSettings { it.copy(semantic = next) }
    }

    // 已经算过的部分换了服务商就作废，要先问一声
    fun apply(next: SemanticSettings) {
        // With nothing computed there is nothing to invalidate, so the change is saved at once;
        // otherwise the dialog lists every computed section for rebuilding.
        val computed = SemanticUi.computed(progress)
        if (computed.isEmpty()) {
            save(next)
            return
        }
        changing = next to computed
    }

    fun toggle(section: String, on: Boolean) {
        // usable comes from this page's current pick, so with no provider a switch-on maps to
        // Nothing.
        when (val action = SemanticUi.switchAction(semantic, section, on, usable)) {
            is SemanticUi.SwitchAction.Save -> save(action.next)
            is SemanticUi.SwitchAction.Ask -> asking = action.section
            SemanticUi.SwitchAction.Nothing -> Unit
        }
    }

    // In remote mode the description gains a sentence saying the changes apply to the computer.
    PageHeader(
        "按意思搜",
        "换个说法也能搜到以前聊过的、文档里写过的。要先把聊天记录、文档用下面选的服务商「算一遍」，按它的价格收费；算好的存在这台设备上。" +
            if (ctl.remoteMode) " 现在遥控的是电脑，这一页改的、算的都是电脑上的。" else "",
    )

    // Shown only when nothing can be picked, with a button that opens the providers tab.
    if (!usable) {
        SectionCard {
            Text("还没有能算的服务商", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            Text(
                "算「按意思搜」用的是智谱（embedding-3）和千问（text-embedding-v4）的接口，用「模型服务」里已经填好的 Key，不用另外申请。别的服务商（硅基流动、本机 Ollama 这类 OpenAI 兼容的地址）可以加一个「自定义」，模型名自己填。到「模型服务」加上智谱或千问就行。",
                color = Ext.c.subtle,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(10.dp))
            Button(onClick = { ctl.openSettings(SettingsTab.PROVIDERS) }) {
                Text("去「模型服务」")
            }
        }
        Spacer(Modifier.height(12.dp))
    }

    SectionCard(Modifier.alpha(dim)) {
        FieldLabel("用哪家算", "算一遍按它的价格收费，打开下面的开关之前会先给你看要花多少钱")
        // Selected whenever EmbedPick reports auto mode; choosing it clears both provider id and
        // model, and like every provider choice it goes through apply.
        RadioRow(
            auto,
            "自动（推荐）",
            "按 智谱 → 千问 → 自定义 的顺序挑已经启用、填了 Key 的那家。",
        ) {
            apply(semantic.copy(providerId = "", model = ""))
        }
        for (p in providers) {
            // Only the custom preset takes the model name from settings; other providers show
            // their default embedding model, or nothing if it has none.
            val model = if (p.presetId == "custom") semantic.model else EmbedModels.defaultOf(p) ?: ""
            val modelText = if (model.isNotBlank()) model else null
            val note = EmbedPick.noteOf(p, model)
            // For the custom preset with no model name the note is dropped, so the description is
            // blank and the fill-in hint shows instead.
            val desc = listOfNotNull(
                modelText,
                if (p.presetId != "custom" || model.isNotBlank()) note else null,
            ).joinToString(" · ")
            // A row is marked only outside auto mode, so auto and a specific provider are never
            // both selected.
            RadioRow(
                !auto && semantic.providerId == p.id,
                p.name,
                desc.ifBlank { "还没填模型名" },
            ) {
                // Choosing the custom preset keeps the current model name; any other provider
                // clears it.
                apply(
                    semantic.copy(
                        providerId = p.id,
                        model = if (p.presetId == "custom") semantic.model else "",
                    )
                )
            }
        }
        // In auto mode, names the model the automatic pick would use, or shows an error-coloured
        // line when there is none.
        if (auto) {
            Text(
                if (choice == null) "现在没有能用的服务商。" else "现在会用 ${choice.modelId}（${choice.note}）",
                modifier = Modifier.padding(top = 4.dp),
                color = if (choice == null) MaterialTheme.colorScheme.error else Ext.c.subtle,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // custom is checked again so it can be used as non-null in the block; showModel alone does
        // not give that.
        if (showModel && custom != null) {
            Spacer(Modifier.height(10.dp))
            FieldLabel("用哪个模型", "「${custom.name}」是一家 OpenAI 兼容的地址，模型名要自己填")
            // Local edit buffer keyed on the stored model, so a stored change resets it.
            var model by remember(semantic.model) { mutableStateOf(semantic.model) }
            AppTextField(model, { model = it }, placeholder = "比如 bge-m3")
            // The trimmed text is saved through save, not apply, so editing the model name never
            // asks about a rebuild.
            AutoSave(model, semantic.model) { v ->
                save(semantic.copy(model = v.trim()))
            }
            AutoSaveHint()
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "算的时候会把聊天记录、文档里的文字发给上面这家服务商。",
            color = Ext.c.subtle,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    Spacer(Modifier.height(12.dp))

    // The rebuild button opens the dialog for this one section, so the rebuild scope is that
    // section alone.
    SemanticSwitchCard(
        title = "聊天记录按意思搜",
        desc = "搜聊天记录时换个说法也能找到。打开后会把聊过的文字发给上面选的服务商算一遍。",
        part = progress.history,
        on = semantic.historyOn,
        usable = usable,
        dim = dim,
        onToggle = { toggle("history", it) },
        onRebuild = { rebuilding = listOf("history") },
    )
    Spacer(Modifier.height(12.dp))
    SemanticSwitchCard(
        title = "我的文档按意思搜",
        desc = "搜「我的文档」时换个说法也能找到。打开后会把文档里的文字发给上面选的服务商算一遍。",
        part = progress.docs,
        on = semantic.docsOn,
        usable = usable,
        dim = dim,
        onToggle = { toggle("docs", it) },
        onRebuild = { rebuilding = listOf("docs") },
    )

    // The estimate dialog prices only the section being turned on.
    asking?.let { section ->
        EstimateDialog(
            ctl,
            "先看要花多少钱",
            listOf(section),
            "打开以后，这台设备上现有的${sectionName(section)}都会「算一遍」存下来，按它的价格收费；以后有新内容会在后台慢慢补算。",
            "开始算",
            "先不开",
            onConfirm = {
                asking = null
                // 打开并马上开始算，不等下一次聊天
                ctl.updateSettingsThen({ it.copy(semantic = SemanticUi.turnOn(semantic, section)) }) {
                    // Launched on ctl.scope rather than a scope tied to this dialog, which has
                    // just been cleared from state.
                    ctl.scope.launch { semanticRebuild(ctl, listOf(section)) }
                }
            },
            onDismiss = { asking = null },
        )
    }

    // A plain rebuild sends the command without touching settings.
    rebuilding?.let { sections ->
        EstimateDialog(
            ctl,
            "重新算一遍",
            sections,
            "换了服务商或模型以后要重算；重算会再花一次钱。",
            "重新算一遍",
            "先不算",
            onConfirm = {
                rebuilding = null
                ctl.run(Command.SemanticRebuild(SemanticUi.scopeOf(sections)))
            },
            onDismiss = { rebuilding = null },
        )
    }

    // Pending provider change: the estimate is priced for the provider the new settings would
    // pick, not the current one.
    changing?.let { (next, sections) ->
        // 按换过之后的设置估价
        val nextChoice = EmbedPick.pick(state.copy(settings = state.settings.copy(semantic = next)))
        // The provider is looked up only for its base URL, which Prices.of takes with platform,
        // model and cost overrides; a missing provider passes an empty URL.
        val provider = if (nextChoice != null) state.provider(nextChoice.providerId) else null
        val price = if (nextChoice != null) {
            Prices.of(
                nextChoice.platform,
                nextChoice.modelId,
                state.settings.costs.overrides,
                provider?.baseUrl ?: "",
            )
        } else {
            null
        }
        // When nothing would be picked the label stays empty, so the dialog falls back to the
        // backend's own label and costs.
        val label = nextChoice?.let { "${it.modelId}（${it.providerName}）" } ?: ""
        val priceHow = price?.let { Prices.describe(it) } ?: ""
        EstimateDialog(
            ctl,
            "换了以后要重新算一遍",
            sections,
            "换了服务商或模型，以前算好的东西和新的对不上、不能再用了，要重新算一遍；重算会再花一次钱。",
            "换了，重新算",
            "先不换",
            label,
            price,
            priceHow,
            onConfirm = {
                changing = null
                ctl.updateSettingsThen({ it.copy(semantic = next) }) {
                    // Sent only in the callback after the settings update; scopeOf passes one
                    // section's key, or an empty string for both.
                    ctl.run(Command.SemanticRebuild(SemanticUi.scopeOf(sections)))
                }
            },
            onDismiss = { changing = null },
        )
    }
}

@Composable
private fun SemanticSwitchCard(
    title: String,
    desc: String,
    part: SemanticPart,
    on: Boolean,
    usable: Boolean,
    dim: Float,
    onToggle: (Boolean) -> Unit,
    onRebuild: () -> Unit,
) {
    SectionCard(Modifier.alpha(dim)) {
        // The switch shows the stored flag; a flip goes to the page's toggle, which may save, ask
        // or do nothing.
        SwitchRow(title, desc, on, onToggle)
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    SemanticUi.partLine(part, on, usable),
                    color = if (part.error.isNotBlank()) MaterialTheme.colorScheme.error else Ext.c.subtle,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The bar is hidden when off, when no total is known, or when stale, since a stale
                // part shows its own text instead of counts.
                if (on && part.total > 0 && !part.stale) {
                    Spacer(Modifier.height(6.dp))
                    // percent is already clamped to 0..100, so the fraction stays within 0..1.
                    ProgressBar(SemanticUi.percent(part) / 100f)
                }
            }
            // The button appears only when canRebuild allows it, so a running part never shows it.
            if (SemanticUi.canRebuild(part, on, usable)) {
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = onRebuild) {
                    Text("重新算")
                }
            }
        }
    }
}

@Composable
private fun ProgressBar(fraction: Float) {
    // 50 percent corners give pill-shaped ends to both track and fill.
    val shape = RoundedCornerShape(50)
    Box(
        Modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(shape)
            .background(Ext.c.border)
    ) {
        // A zero fraction draws only the track; the fill width is clamped to 0..1 again.
        if (fraction > 0f) {
            Box(
                Modifier
                    .fillMaxWidth(fraction.coerceIn(0f, 1f))
                    .fillMaxHeight()
                    .clip(shape)
                    .background(MaterialTheme.colorScheme.primary)
            )
        }
    }
}

@Composable
private fun EstimateDialog(
    ctl: AppController,
    title: String,
    sections: List<String>,
    intro: String,
    confirmText: String,
    cancelText: String,
    label: String = "",
    price: ModelPrice? = null,
    priceHow: String = "",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Estimate state belongs to each dialog instance, so every time the dialog appears it starts
    // loading afresh.
    var result by remember { mutableStateOf<SemanticEstimateResult?>(null) }
    var error by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }

    // Keyed on Unit, the estimate is requested once per appearance, not on recomposition, and the
    // request is cancelled if the dialog leaves first.
    LaunchedEffect(Unit) {
        val r = ctl.backend.call(Command.SemanticEstimate)
        // A failed call and data that does not decode both end as an error; decode exceptions are
        // swallowed by runCatching.
        val parsed = if (r.ok) {
            runCatching {
                appJson.decodeFromString(SemanticEstimateResult.serializer(), r.data)
            }.getOrNull()
        } else {
            null
        }
        if (parsed == null) {
            // The backend message is preferred; a blank one gets a generic text.
            error = r.message.ifBlank { "估不出来（引擎没有返回结果）" }
        } else {
            result = parsed
        }
        // Cleared in both outcomes, which enables the cancel button.
        loading = false
    }

    AppDialog(
        title,
        onDismiss,
        520.dp,
        {
            // Cancel is disabled while loading; confirm needs a decoded estimate, so nothing can
            // be confirmed after an error.
            TextButton(onClick = onDismiss, enabled = !loading) {
                Text(cancelText)
            }
            Button(onClick = onConfirm, enabled = result != null) {
                Text(confirmText)
            }
        },
    ) {
        Text(intro, color = Ext.c.subtle, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(12.dp))
        val r = result
        // loading is checked before error and result, so a spinner shows until the request
        // finishes.
        when {
            loading -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "正在数有多少字…",
                        color = Ext.c.subtle,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            error.isNotBlank() -> {
                Text(
                    "估不出来：$error",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            r != null -> {
                // 传了 label 说明是按换过之后那家的价格重新估
                val blank = label.isBlank()
                // Without a label the backend's own label names the provider.
                val name = if (blank) r.label else label
                // With a label, the pricing line comes from price and priceHow; without one, the
                // backend's priceText is shown only if it is non-blank.
                if (!blank) {
                    val how = if (price != null) {
                        "按 ${priceHow.ifBlank { "它的价格" }}收费。"
                    } else {
                        "这家的价格没查到。"
                    }
                    Text(
                        "会用 ${name}算，$how",
                        color = Ext.c.subtle,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else if (r.priceText.isNotBlank()) {
                    Text(
                        "会用 ${name}算，价格：${r.priceText}",
                        color = Ext.c.subtle,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(10.dp))
                for (section in sections) {
                    // Characters and segment counts always come from the backend estimate; only
                    // the cost is recomputed with the new price.
                    val estimate = if (section == "history") r.history else r.docs
                    val part = if (!blank) SemanticUi.recost(estimate, price) else estimate
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            sectionName(section),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            SemanticUi.charsText(estimate.chars) + " · " + estimate.chunks + " 段",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // The currency comes from the new price when there is one, else from the
                    // backend result; an unknown cost is greyed and a known one highlighted.
                    Text(
                        SemanticUi.costText(part, price?.currency ?: r.currency),
                        modifier = Modifier.padding(top = 2.dp),
                        color = if (part.cost == null) Ext.c.subtle else MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // The backend's token note closes the dialog body, once for all sections.
                Text(r.tokenNote, color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
