package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 账本里的一笔：哪家服务、哪个模型、用了多少、估了多少钱。 */
@Serializable
data class UsageRecord(
    val id: String,
    val at: Long,
    val providerId: String,
    val model: String,
    val memberId: String = "",
    val convId: String = "",
    // chat / embed / image / video / speech
    val kind: String = "chat",
    val input: Int = 0,
    val output: Int = 0,
    val cached: Int = 0,
    // 按张、按秒、按字计价时的数量
    val units: Double = 0.0,
    val cost: Double = 0.0,
    val currency: String = "CNY",
    val device: String = "",
)

/** 一家服务的余额；查不到时 ok=false，有手填的附在 manual。 */
@Serializable
data class BalanceInfo(
    val providerId: String,
    val providerName: String = "",
    val ok: Boolean = false,
    val amount: Double = 0.0,
    val currency: String = "CNY",
    val message: String = "",
    val at: Long = 0L,
    val manual: ManualBalance? = null,
)

/** 一段时间的花费：账目和余额。 */
@Serializable
data class CostReport(
    val period: String,
    val total: Double = 0.0,
    val records: List<UsageRecord> = emptyList(),
    val balances: List<BalanceInfo> = emptyList(),
)
