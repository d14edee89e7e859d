/*
 * Keeps a persisted list of usage records in ledger.json. The list is loaded lazily on first use
 * and rewritten whole on each add or import, always under a lock on the list. bill prices each
 * call from the price table and appends it. report, spentSince and export work on snapshots from
 * records(), and import merges records from another device. Money is converted with cny using the
 * settings' USD rate and fx table, which refreshRate updates at most once per UsdRate.EVERY_MS.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.BillingRules
import com.ixratix.jixunying.model.CostReport
import com.ixratix.jixunying.model.CostSettings
import com.ixratix.jixunying.model.LedgerBatch
import com.ixratix.jixunying.model.ManualBalance
import com.ixratix.jixunying.model.Prices
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.SyncProviderRef
import com.ixratix.jixunying.model.Thinking
import com.ixratix.jixunying.model.Usage
import com.ixratix.jixunying.model.UsageRecord
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.builtins.ListSerializer

/**
 * 账本：每次调用（聊天、向量、画图、视频、语音）记一笔，按价目表估钱；费用页按时段汇总，顺带各家余额。
 * 落在 ledger.json。
 */
class CostLedger(private val engine: Engine) {
    private val ser = ListSerializer(UsageRecord.serializer())
    /**
     * A missing or unreadable file gives an empty ledger.
     */
    private val list: MutableList<UsageRecord> by lazy { engine.storage.read(FILE, ser).orEmpty().toMutableList() }

    /**
     * Returns a copy taken under the lock, so callers can iterate without holding it.
     */
    fun records(): List<UsageRecord> = synchronized(list) { list.toList() }

    /**
     * Every add rewrites the whole file.
     */
    fun add(r: UsageRecord) = synchronized(list) { list += r; engine.storage.write(FILE, ser, list) }

    /**
     * 记一笔并按价目表估钱：token 按档；[units] 是张数（image）、秒数（video / 听写）、字数（speech，按每万字计）。
     * 价目表里没有的记 0 元（查不到不编数）。画图、视频、读出来按 MediaPick 算好的人民币 [booked] 记。
     */
    fun bill(
        p: ProviderConfig, model: String, kind: String,
        input: Int = 0, output: Int = 0, cached: Int = 0, units: Double = 0.0, convId: String = "", booked: Double? = null,
    ): UsageRecord {
        val price = Prices.of(Thinking.platformOf(p), model, engine.state.settings.costs.overrides, p.baseUrl)
        // A booked amount overrides the price table, and a missing price costs 0. Speech uses the
        // per-second price when there is one, else the per-character price per 10,000: 25,000
        // characters at 2.0 give 5.0.
        val cost = booked ?: when {
            price == null -> 0.0
            kind == "image" -> (price.perImage ?: 0.0) * units
            kind == "video" || (kind == "speech" && price.perSecond != null) -> (price.perSecond ?: 0.0) * units
            kind == "speech" -> (price.perChar ?: 0.0) * units / 10_000
            else -> price.cost(input, cached, output)
        }
        val r = UsageRecord(
            id = engine.newId(), at = engine.now(), providerId = p.id, model = model, convId = convId,
            kind = kind, input = input, output = output, cached = cached, units = units, cost = cost,
            currency = if (booked != null) "CNY" else price?.currency ?: "CNY",
        )
        add(r)
        return r
    }

    /** 一次模型调用的 token 用量记一笔（[kind] 为用量标签的类别）。 */
    fun record(p: ProviderConfig, model: String, usage: Usage, kind: String, convId: String): UsageRecord =
        bill(p, model, kind, usage.prompt, usage.completion, usage.cached, convId = convId)

    /** 一段时间（today / week / month / all）的账目、人民币合计和各家余额。汇率过期了先刷新。 */
    suspend fun report(period: String): CostReport {
        refreshRate()
        val from = start(period, engine.now())
        // Records from the period start on, newest first.
        val recs = records().filter { it.at >= from }.sortedByDescending { it.at }
        val cs = engine.state.settings.costs
        val balances = coroutineScope { fetchBalances(engine, cs.manual) }
        // The total is summed after converting each record to CNY.
        return CostReport(period, recs.sumOf { cny(it.cost, it.currency, cs) }, recs, balances)
    }

    /**
     * 手填余额之后这家花了多少（折成手填的币种），和套餐还剩的 token。
     * 资源包优先的平台先按时间顺序用套餐 token 抵，抵不完的那笔起才算钱。
     */
    fun spentSince(p: ProviderConfig, m: ManualBalance): Pair<Double, Long> {
        val cs = engine.state.settings.costs
        val packFirst = BillingRules.of(Thinking.platformOf(p))?.packFirst == true
        var pack = m.packTokens
        var spent = 0.0
        // Chronological order matters: with a pack of 1000, records of 600, 600 and 300 use the
        // pack, are charged, then use the pack, leaving 100.
        for (r in records().filter { it.providerId == p.id && it.at >= m.at }.sortedWith(UsageRecordAtComparator())) {
            val tokens = (r.input + r.output).toLong()
            // Records with no tokens, such as images, are never taken from the pack.
            if (packFirst && tokens > 0 && pack >= tokens) { pack -= tokens; continue }
            // Dividing by the CNY value of one unit converts back to the manual currency: with a
            // rate of 7.2, 14.4 CNY becomes 2.0 USD.
            spent += cny(r.cost, r.currency, cs) / cny(1.0, m.currency, cs)
        }
        return spent to pack
    }

    /** 从 [since]（含）起最多 [limit] 笔本机记的账，交给对端。 */
    fun export(since: Long, limit: Int): LedgerBatch {
        // Only records made on this device (empty device) are exported, oldest first.
        val mine = records().filter { it.at >= since && it.device.isEmpty() }.sortedWith(UsageRecordAtComparator())
        val part = mine.take(limit)
        // Only providers used by the exported records are described, identified by base URL, name
        // and the last six characters of the key.
        val ps = engine.state.providers.filter { p -> part.any { it.providerId == p.id } }
        return LedgerBatch(
            records = part,
            providers = ps.associate { it.id to SyncProviderRef(it.baseUrl, it.apiKey.takeLast(6), it.name) },
            members = engine.state.members.associate { it.id to it.name },
            more = mine.size > limit,
            until = part.lastOrNull()?.at ?: since,
        )
    }

    /** 收下对端的账：按 id 去重，记上来自哪台设备，按时间补进账本。返回新收的笔数。 */
    fun import(batch: LedgerBatch, device: String): Int = synchronized(list) {
        val have = list.mapTo(HashSet()) { it.id }
        // Records that already carry a device keep it. Only unmarked ones get the sender's device.
        val fresh = batch.records.filter { it.id !in have }.map { if (it.device.isEmpty()) it.copy(device = device) else it }
        if (fresh.isEmpty()) return 0
        // Merged records are re-sorted by time so imported ones fall among the local ones.
        val merged = (list + fresh).sortedWith(UsageRecordAtComparator())
        list.clear(); list += merged
        engine.storage.write(FILE, ser, list)
        fresh.size
    }

    /** 上次试着刷汇率的时刻：刷不到时 10 分钟内不再试。 */
    @Volatile private var triedAt = 0L

    /** 自动汇率：超过 12 小时没刷就刷一次（地址在设置 services 的 fx / fx2 里），刷不到沿用旧的。 */
    private suspend fun refreshRate() {
        val s = engine.state.settings
        // Skips when auto rate is off, when the rate is younger than EVERY_MS, or when a try was
        // made in the last 10 minutes.
        if (!s.costs.usdAuto || engine.now() - s.costs.usdRateAt < UsdRate.EVERY_MS || engine.now() - triedAt < 10 * 60_000L) return
        triedAt = engine.now()
        // Each source is paired with the fx or fx2 service. The configured base replaces the
        // source URL's scheme and host, keeping its path.
        val sources = UsdRate.SOURCES.zip(listOf("fx", "fx2")).map { (src, key) ->
            UsdRate.Source(src.name, s.service(key).trimEnd('/') + "/" + src.url.substringAfter("://").substringAfter('/'), src.parse)
        }
        // On failure the state is left unchanged. triedAt is already set, so the next try waits 10
        // minutes.
        val r = runCatching { UsdRate({ s.proxy.ifBlank { null } }, sources).fetch() }.getOrNull() ?: return
        engine.updateState { st ->
            st.copy(settings = st.settings.copy(costs = st.settings.costs.copy(
                usdRate = r.rate, usdRateAt = engine.now(), usdRateFrom = r.source, fx = r.perUsd)))
        }
    }

    /**
     * cny treats fx values as units per USD: 300 at 150 per USD with a rate of 7.2 gives 14.4 CNY.
     * An unknown or non-positive entry leaves the amount unchanged.
     */
    companion object {
        const val FILE = "ledger.json"

        /** 折成人民币：美元乘汇率；别的币种先按「1 美元换多少」折成美元。 */
        fun cny(amount: Double, currency: String, cs: CostSettings): Double = when (currency) {
            "CNY" -> amount
            "USD" -> amount * cs.usdRate
            else -> cs.fx[currency]?.takeIf { it > 0 }?.let { amount / it * cs.usdRate } ?: amount
        }

        /** 时段起点：今天 0 点、本周一 0 点、本月 1 号 0 点；all 从头算。 */
        fun start(period: String, now: Long, zone: ZoneId = ZoneId.systemDefault()): Long {
            // The date is taken in the given zone, which is the system zone by default.
            val today = java.time.Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
            val d: LocalDate = when (period) {
                "today" -> today
                "week" -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                "month" -> today.withDayOfMonth(1)
                else -> return 0L
            }
            // For "week" on a Wednesday this is the preceding Monday at 00:00. A Monday maps to
            // itself.
            return d.atStartOfDay(zone).toInstant().toEpochMilli()
        }
    }
}
