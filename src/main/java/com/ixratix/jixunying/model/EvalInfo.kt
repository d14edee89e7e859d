/*
 * A ranking entry holding rank, score and cost text, and a report name.
 */
package com.ixratix.jixunying.model

data class EvalInfo(
    val rank: Int,
    val score: String,
    val cost: String,
    val reportName: String,
)
