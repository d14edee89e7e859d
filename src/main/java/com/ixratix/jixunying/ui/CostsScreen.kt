package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.BalanceInfo
import com.ixratix.jixunying.model.BillingRules
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.CostReport
import com.ixratix.jixunying.model.ManualBalance
import com.ixratix.jixunying.model.ModelPrice
import com.ixratix.jixunying.model.PriceTier
import com.ixratix.jixunying.model.Prices
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.Thinking
import com.ixratix.jixunying.model.appJson

private val K = ComposableSingletonsCostsScreen
private val PERIODS = listOf("today" to "今天", "week" to "这周", "month" to "这个月", "all" to "全部")

/** 花费：这段时间各服务、各模型花了多少（估算），各家余额，可手填余额和单价。 */
@Composable
fun CostsScreen(c: AppController, wide: Boolean, onMenu: () -> Unit) {
    val st by c.backend.store.state.collectAsState()
    var period by remember { mutableStateOf("month") }
    var tick by remember { mutableIntStateOf(0) }
    var report by remember { mutableStateOf<CostReport?>(null) }
    var error by remember { mutableStateOf("") }
    var editBalance by remember { mutableStateOf<ProviderConfig?>(null) }
    var editPrice by remember { mutableStateOf<Pair<ProviderConfig, String>?>(null) }
    LaunchedEffect(period, tick) {
        error = ""
        val r = runCatching { c.backend.call(Command.GetCosts(period)) }.getOrNull()
        if (r?.ok == true) report = runCatching { appJson.decodeFromString(CostReport.serializer(), r.data) }.getOrNull()
        else error = r?.message?.ifBlank { null } ?: "花费没取到"
    }
    Column(Modifier.fillMaxSize()) {
        if (!wide) IconButton(onMenu, Modifier.padding(4.dp), content = K.menuIcon)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = if (wide) 24.dp else 16.dp, vertical = 20.dp)) {
            Column(Modifier.widthIn(max = 860.dp)) {
                GuidePageTip("花费")
                PageHeader("花费", "按各家公开的单价估的，和控制台的账单可能对不上；以控制台为准。")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FlowRowCompat(Modifier.weight(1f)) {
                        PERIODS.forEach { (id, label) -> Pill(label, if (id == period) MaterialTheme.colorScheme.primary else Ext.c.subtle) { period = id } }
                    }
                    TextButton({ tick++ }, content = K.refreshButtonContent)
                }
                Spacer(Modifier.height(10.dp))
                val r = report
                if (error.isNotBlank()) SectionCard {
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    TextButton({ tick++ }, content = K.retryTextButton)
                }
                if (r != null) {
                    SectionCard {
                        Text("合计 ≈ ${Prices.fmt(r.total)} 元", style = MaterialTheme.typography.titleMedium)
                        if (r.records.isEmpty()) Text("这段时间还没有花费记录", color = Ext.c.subtle, style = MaterialTheme.typography.bodySmall)
                        r.records.groupBy { it.providerId to it.model }.entries.sortedByDescending { e -> e.value.sumOf { it.cost } }.forEach { (k, list) ->
                            val p = st.provider(k.first)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text("${p?.name ?: k.first} · ${k.second}", style = MaterialTheme.typography.bodyMedium)
                                    Text("${list.size} 次 · 输入 ${list.sumOf { it.input }} / 输出 ${list.sumOf { it.output }} token", color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
                                }
                                Text("${Prices.fmt(list.sumOf { it.cost })} 元", style = MaterialTheme.typography.bodyMedium)
                                if (p != null) TextButton({ editPrice = p to k.second }, content = K.useOwnText)
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    r.balances.forEach { b -> BalanceCard(c, st.provider(b.providerId), b) { editBalance = it }; Spacer(Modifier.height(10.dp)) }
                }
            }
        }
    }
    editBalance?.let { p -> ManualBalanceDialog(c, p, st.settings.costs.manual[p.id]) { editBalance = null } }
    editPrice?.let { (p, model) -> PriceDialog(c, p, model) { editPrice = null } }
}

/** 和记账（CostLedger）同一个平台键，填的价格才对得上。 */
private fun platformOf(p: ProviderConfig?) = p?.let(Thinking::platformOf) ?: ""

@Composable
private fun BalanceCard(c: AppController, p: ProviderConfig?, b: BalanceInfo, onEdit: (ProviderConfig) -> Unit) {
    val platform = LocalPlatform.current
    val rule = BillingRules.of(platformOf(p))
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(b.providerName.ifBlank { p?.name ?: b.providerId }, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            if (p != null && p.baseUrl.startsWith("http")) TextButton({ platform.openUrl(p.baseUrl.substringBefore("/v1").trimEnd('/')) }, content = K.consoleLink)
        }
        val m = b.manual
        Text(when {
            b.ok -> "余额 ${Prices.fmt(b.amount)} ${b.currency}" + if (b.at > 0) "（${formatTime(b.at)} 查的）" else ""
            m != null -> "手填的余额 ${Prices.fmt(m.amount)} ${m.currency}（${formatTime(m.at)}）" + if (m.packTokens > 0) "，资源包 ${m.packTokens} token" else ""
            else -> b.message.ifBlank { "这家查不了余额" }
        }, style = MaterialTheme.typography.bodyMedium)
        if (rule != null) {
            Text(rule.text, color = Ext.c.subtle, style = MaterialTheme.typography.bodySmall)
            TextButton({ platform.openUrl(rule.source) }, content = K.originalLink)
        }
        if (p != null) Row {
            TextButton({ onEdit(p) }, content = K.useOwnText)
            if (m != null) TextButton({ c.updateSettings { s -> s.copy(costs = s.costs.copy(manual = s.costs.manual - p.id)) } }, content = K.clearManualText)
        }
    }
}

@Composable
private fun ManualBalanceDialog(c: AppController, p: ProviderConfig, old: ManualBalance?, onClose: () -> Unit) {
    var amount by remember { mutableStateOf(old?.amount?.let(Prices::fmt) ?: "") }
    var pack by remember { mutableStateOf(old?.packTokens?.takeIf { it > 0 }?.toString() ?: "") }
    AppDialog("手填「${p.name}」的余额", onClose, buttons = {
        TextButton(onClose, content = K.balanceCancelText)
        Button({
            val v = amount.trim().toDoubleOrNull()
            if (v == null) c.toast("余额要填数字") else {
                val mb = ManualBalance(v, old?.currency ?: "CNY", nowMillis(), pack.trim().toLongOrNull() ?: 0L)
                c.updateSettings { s -> s.copy(costs = s.costs.copy(manual = s.costs.manual + (p.id to mb))) }
                onClose()
            }
        }, content = K.balanceSaveText)
    }) {
        FieldLabel("现在的余额（元）", "照控制台上的数填，之后按估算往下扣")
        AppTextField(amount, { amount = it }, placeholder = "比如 50")
        Spacer(Modifier.height(8.dp))
        FieldLabel("资源包剩的 token", "没有就空着")
        AppTextField(pack, { pack = it }, placeholder = "比如 1000000")
    }
}

@Composable
private fun PriceDialog(c: AppController, p: ProviderConfig, model: String, onClose: () -> Unit) {
    val key = Prices.key(platformOf(p), model)
    val old = c.backend.store.state.value.settings.costs.overrides[key]?.tiers?.firstOrNull()
    var input by remember { mutableStateOf(old?.input?.let(Prices::fmt) ?: "") }
    var output by remember { mutableStateOf(old?.output?.let(Prices::fmt) ?: "") }
    AppDialog("$model 的单价", onClose, buttons = {
        TextButton(onClose, content = K.priceCancelText)
        OutlinedButton({
            val i = input.trim().toDoubleOrNull(); val o = output.trim().toDoubleOrNull() ?: 0.0
            if (i == null) c.toast("输入单价要填数字") else {
                val price = ModelPrice(listOf(PriceTier(input = i, output = o)))
                c.updateSettings { s -> s.copy(costs = s.costs.copy(overrides = s.costs.overrides + (key to price))) }
                onClose()
            }
        }, content = K.priceSaveText)
    }) {
        FieldLabel("输入（元 / 百万 token）")
        AppTextField(input, { input = it }, placeholder = "比如 2")
        Spacer(Modifier.height(8.dp))
        FieldLabel("输出（元 / 百万 token）")
        AppTextField(output, { output = it }, placeholder = "比如 8")
    }
}
