/*
 * Fetches a provider's balance from its own endpoint where one is known, and otherwise derives it
 * from a manual entry. query picks the path by platform, sends the API key as a bearer token and
 * reads each platform's own JSON shape into a BalanceInfo. Failures come back as a message, not as
 * an exception. withManual instead takes the manual amount minus ledger spending since it was
 * entered.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.BalanceInfo
import com.ixratix.jixunying.model.ManualBalance
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.Thinking
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 自动查余额：DeepSeek、Kimi、OpenRouter 有查余额的接口（都在服务商自己的地址下），别家查不了，靠手填。
 */
class Balances(private val engine: Engine) {

    suspend fun query(p: ProviderConfig, now: Long): BalanceInfo {
        val base = BalanceInfo(providerId = p.id, providerName = p.name, at = now)
        val path = when (Thinking.platformOf(p)) {
            "deepseek" -> "/user/balance"
            "kimi" -> "/users/me/balance"
            "openrouter" -> "/credits"
            else -> return base.copy(message = "这家没有查余额的接口，可以手填")
        }
        // Checked after the platform, so a provider with no endpoint gets that message even
        // without a key.
        if (p.apiKey.isBlank()) return base.copy(message = "没填 Key")
        return try {
            val r = Http.client(engine.proxyFor(p)).get(p.baseUrl.trimEnd('/') + path) {
                header("Authorization", "Bearer ${p.apiKey.trim()}")
            }
            val text = r.bodyAsText()
            // Non-2xx replies become an ApiException, so the catch below turns them into a
            // friendly message.
            if (r.status.value !in 200..299) throw ApiException(r.status.value, text)
            val j = Json.parse(text).jsonObject
            fun JsonObject.num(k: String) = (this[k] as? kotlinx.serialization.json.JsonPrimitive)?.doubleOrNull
            when (Thinking.platformOf(p)) {
                "deepseek" -> {
                    // 有多种币种时取人民币那份
                    val infos = (j["balance_infos"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
                    // Falls back to the first entry when none is CNY; with no entries, the first
                    // 200 characters of the reply go into the message.
                    val b = infos.firstOrNull { it.str("currency") == "CNY" } ?: infos.firstOrNull()
                        ?: return base.copy(message = "返回里没有余额：${text.take(200)}")
                    base.copy(ok = true, amount = b.str("total_balance")?.toDoubleOrNull() ?: 0.0, currency = b.str("currency") ?: "CNY")
                }
                "kimi" -> base.copy(ok = true, amount = (j["data"] as? JsonObject)?.num("available_balance") ?: 0.0, currency = "CNY")
                else -> {
                    val d = j["data"] as? JsonObject
                    // Only openrouter reaches this branch: remaining balance is granted minus
                    // used, e.g. 10.0 − 3.5 = 6.5 USD, and a missing field counts as 0.
                    base.copy(ok = true, amount = (d?.num("total_credits") ?: 0.0) - (d?.num("total_usage") ?: 0.0), currency = "USD")
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled query stops, rather than being reported as a failed balance.
            throw e
        } catch (e: Throwable) {
            base.copy(message = "查余额失败：" + engine.friendlyError(e, p))
        }
    }
}

/** 一家服务的余额：自动查，再和手填的合起来（见 [FetchBalance]）。 */
internal suspend fun Engine.fetchBalance(p: ProviderConfig, manual: ManualBalance?): BalanceInfo =
    FetchBalance(this, p, if (manual == null) emptyMap() else mapOf(p.id to manual)).run()

/**
 * 自动查不出时用手填的：手填那一刻的余额减去之后账本里这家的花费。
 * 资源包优先结算的平台（见 BillingRules），先用手填的套餐 token 抵，抵完才扣钱。
 */
internal fun Engine.withManual(auto: BalanceInfo, p: ProviderConfig, m: ManualBalance): BalanceInfo {
    val (spent, packLeft) = costs.spentSince(p, m)
    val note = buildString {
        append("按手填的 ${"%.2f".format(m.amount)} 减去之后估算的花费 ${"%.2f".format(spent)}")
        if (m.packTokens > 0) append("；套餐还剩约 $packLeft token")
    }
    // e.g. a manual 100.00 with 23.40 spent since gives 76.60, and at stays the time of the manual
    // entry.
    return auto.copy(ok = true, amount = m.amount - spent, currency = m.currency, at = m.at, manual = m, message = note)
}
