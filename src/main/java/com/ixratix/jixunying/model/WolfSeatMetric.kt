/*
 * Holds one seat's per-game tallies as an immutable serializable value; only seat and won are
 * required, and every counter defaults to zero.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding fill any counter absent from the input with zero.
 */
@Serializable
data class WolfSeatMetric(
    val seat: Int,
    val won: Boolean,
    val judgeHits: Int = 0,
    val judgeCount: Int = 0,
    val misled: Int = 0,
    val votesOnGood: Int = 0,
    val votesCast: Int = 0,
    val minorityRight: Int = 0,
    val abstains: Int = 0,
)
