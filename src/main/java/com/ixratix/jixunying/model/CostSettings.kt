package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

// 成本估算的全部可调件：人民币汇率、手填余额、单价覆盖。
@Serializable
data class CostSettings(
    val usdRate: Double = 7.1,
    val usdAuto: Boolean = true,
    val usdRateAt: Long = 0,
    val usdRateFrom: String = "",
    val fx: Map<String, Double> = emptyMap(),
    val overrides: Map<String, ModelPrice> = emptyMap(),
    val manual: Map<String, ManualBalance> = emptyMap(),
)
