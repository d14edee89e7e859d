package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.ModelPrice
import com.ixratix.jixunying.model.Prices
import com.ixratix.jixunying.model.SemanticEstimatePart
import com.ixratix.jixunying.model.SemanticPart
import com.ixratix.jixunying.model.SemanticProgress
import com.ixratix.jixunying.model.SemanticSettings

/**
 * 语义功能的界面逻辑，全是纯函数，不碰 IO 也不碰 UI。
 */
object SemanticUi {

    const val HISTORY = "history"
    const val DOCS = "docs"

    /**
     * 拨了开关之后该往哪走：关掉、先问一声、或者没法开。
     */
    enum class Intent { OFF, ASK, CANT }

    /**
     * Want is checked first, so turning off works even with no usable provider.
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
        data class Save(val next: SemanticSettings) : SwitchAction
        data class Ask(val section: String) : SwitchAction
        data object Nothing : SwitchAction
    }

    /**
     * 拨一下开关该干什么。关掉时只关这一路。
     */
    fun switchAction(sem: SemanticSettings, section: String, want: Boolean, usable: Boolean): SwitchAction =
        when (intent(want, usable)) {
            // Any section other than HISTORY switches docs, not history.
            Intent.OFF -> SwitchAction.Save(if (section == HISTORY) sem.copy(historyOn = false) else sem.copy(docsOn = false))
            Intent.ASK -> SwitchAction.Ask(section)
            Intent.CANT -> SwitchAction.Nothing
        }

    /**
     * 开关旁那行字：有在算的就报合起来的进度，否则列出开着的几路。
     */
    fun summary(sem: SemanticSettings, p: SemanticProgress): String {
        val building = listOf(p.history, p.docs).filter { it.running }
        if (building.isNotEmpty()) {
            val total = building.sumOf { it.total }
            val done = building.sumOf { it.done }
            // Running parts are pooled before dividing. For example, 3/10 and 1/10 give 4*100/20 =
            // 20%. A zero total gives 0, so there is no division by zero.
            val pct = if (total > 0) done * 100 / total else 0
            return "正在算 $pct%"
        }
        val parts = buildList {
            if (sem.historyOn) add("聊天记录")
            if (sem.docsOn) add("文档")
        }
        return if (parts.isEmpty()) "已关闭" else parts.joinToString("、")
    }

    /**
     * 某一路的进度说明：出错优先，其次是过期、正在算、没开、没服务商、还没算过。
     */
    fun partLine(part: SemanticPart, on: Boolean, usable: Boolean): String = when {
        // Error outranks running, so a failed part shows the error, not its progress.
        part.error.isNotBlank() -> "出错了：${part.error}"
        part.stale -> part.text
        part.running -> "正在算…" + if (part.total > 0) "（已算 ${part.done} / ${part.total} 段）" else ""
        !on -> "没开"
        !usable -> "没有能算的服务商"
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
        // A part with a total but no builtAt, done or stale is not listed.
        if (p.history.builtAt > 0 || p.history.done > 0 || p.history.stale) add(HISTORY)
        if (p.docs.builtAt > 0 || p.docs.done > 0 || p.docs.stale) add(DOCS)
    }

    /** 按第一档的输入单价重算费用；没有单价时费用为空。 */
    fun recost(part: SemanticEstimatePart, price: ModelPrice?): SemanticEstimatePart {
        val first = price?.tiers?.firstOrNull()
        // The input price is per million tokens, and later tiers are ignored. For example,
        // 2,000,000 tokens at 0.5 cost 1.0.
        val cost = if (first != null) part.tokens * first.input / 1_000_000.0 else null
        return part.copy(cost = cost)
    }

    /**
     * 只有一路时就是那一路，否则为空。
     */
    fun scopeOf(sections: List<String>): String = if (sections.size == 1) sections.single() else ""

    /**
     * Truncates to one decimal: 12345 → 12345/1000 = 12 → 1.2 万字.
     */
    fun charsText(n: Int): String =
        if (n >= 10_000) "${n / 1000 / 10.0} 万字" else "$n 字"

    /** 估价那行字。 */
    fun costText(part: SemanticEstimatePart, currency: String): String {
        val money = if (currency == "USD") "美元" else "元"
        val c = part.cost ?: return "价格没查到，按它的账单为准"
        val fmt = Prices.fmt(c)
        // A positive cost that formats as "0" still reads as nonzero.
        return if (c > 0 && fmt == "0") "粗估不到 0.0001 $money" else "粗估 $fmt $money"
    }
}
