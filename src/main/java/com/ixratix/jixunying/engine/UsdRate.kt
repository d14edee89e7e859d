/*
 * Fetches how many yuan one US dollar buys, trying each source in order, first directly and then
 * through the proxy from proxyOf. Each attempt downloads and parses the JSON within 12 seconds,
 * lets the source's parse pick the CNY rate, rejects rates outside SANE, and returns the rate, the
 * source name and a per-currency map taken from the same response. A failed attempt is remembered
 * and the next one is tried; when all fail, the last error is thrown.
 */
package com.ixratix.jixunying.engine

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 取"今天 1 美元等于多少人民币"，顺带取其他常用币种对美元的汇率。
 */
class UsdRate(
    private val proxyOf: () -> String?,
    private val sources: List<Source> = SOURCES,
) {
    /** 一处汇率来源。[parse] 从响应里取出 1 美元换多少人民币，取不到给 null。 */
    class Source(val name: String, val url: String, val parse: (JsonObject) -> Double?)

    /**
     * rate is CNY per dollar and always lies within SANE; perUsd maps currency codes to units per
     * dollar.
     */
    class Result(val rate: Double, val source: String, val perUsd: Map<String, Double> = emptyMap())

    /** 按顺序试各来源，都不通就抛出最后一个错误。 */
    suspend fun fetch(): Result {
        var lastError: Throwable? = null
        for (s in sources) {
            // 先直连，不行再走代理；代理为空时只试一次。
            for (proxy in listOf(null, proxyOf()).distinct()) {
                try {
                    // The timeout covers client creation, the request and parsing; a body whose
                    // top level is not an object throws here and counts as a failed attempt.
                    val json = withTimeout(12_000) {
                        val client = Http.client(proxy)
                        val body = client.get(s.url) { header("Accept", "application/json") }.bodyAsText()
                        Json.parse(body).jsonObject
                    }
                    val r = s.parse(json)
                    // A rate such as 7.2 passes, while an inverted 0.14 throws, is recorded below
                    // and sends the loop to the next route.
                    if (r == null || r !in SANE) error("${s.name} 返回的汇率看着不对：$r")
                    return Result(r, s.name, perUsd(json))
                } catch (e: TimeoutCancellationException) {
                    // The timeout exception is itself a CancellationException, so it must be
                    // caught first to count as a failed attempt.
                    lastError = e
                } catch (e: CancellationException) {
                    // Any other cancellation comes from the caller's coroutine and must not be
                    // swallowed by the clause below.
                    throw e
                } catch (e: Throwable) {
                    lastError = e
                }
            }
        }
        /**
         * Reached with a null lastError only when the source list is empty.
         */
        throw lastError ?: IllegalStateException("取不到汇率")
    }

    companion object {
        /** 每 12 小时刷一次。 */
        const val EVERY_MS = 12 * 60 * 60_000L

        /** 正常区间：超出 4..12 说明源返回的数据不对。 */
        val SANE: ClosedFloatingPointRange<Double> = 4.0..12.0

        /** 要从响应里取出的币种。 */
        val CURRENCIES = listOf(
            "CNY",
            "HKD",
            "TWD",
            "SGD",
            "GBP",
            "EUR",
            "JPY",
            "KRW",
            "AUD",
            "CAD",
            "CHF",
            "MYR",
            "THB",
        )

        /** 按先后依次尝试的汇率来源。 */
        val SOURCES = listOf(
            // 只有 result 为 success 时才取值
            Source("ExchangeRate-API", "https://open.er-api.com/v6/latest/USD") { j ->
                if (j["result"]?.jsonPrimitive?.content == "success") cny(j) else null
            },
            Source("Frankfurter（欧洲央行）", "https://api.frankfurter.dev/v1/latest?base=USD&symbols=CNY,HKD,SGD,GBP,EUR,JPY,KRW,AUD,CAD,CHF,MYR,THB", ::cny),
        )

        /**
         * Null when rates is missing, is not an object, or its CNY value is not a number.
         */
        fun cny(j: JsonObject): Double? =
            (j["rates"] as? JsonObject)?.get("CNY")?.jsonPrimitive?.doubleOrNull

        /** 从同一份响应里捞出各币种的「1 美元换多少」——两个来源都是 base=USD 格式 */
        fun perUsd(j: JsonObject): Map<String, Double> {
            val rates = j["rates"] as? JsonObject ?: return emptyMap()
            val out = CURRENCIES
                .mapNotNull { c -> rates[c]?.jsonPrimitive?.doubleOrNull?.takeIf { it > 0 }?.let { c to it } }
                .toMap()
            // Zero or negative rates are dropped, and USD is added last, replacing any USD from
            // the response: {CNY: 7.2, JPY: 0} gives {CNY=7.2, USD=1.0}.
            return out + ("USD" to 1.0)   // 美元自己换美元 1
        }
    }
}
