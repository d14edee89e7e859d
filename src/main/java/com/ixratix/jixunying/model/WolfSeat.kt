/*
 * Immutable, kotlinx-serializable record of one seat's state, defaulting to a living, voting,
 * unrevealed seat.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * As a data class, updates go through copy; deathDay 0 and an empty deathReason are the defaults.
 */
@Serializable
data class WolfSeat(
    val no: Int,                       // 座位号
    val role: WolfRole,
    val memberId: String = "",
    val human: Boolean = false,
    val name: String = "",
    val modelLabel: String = "",
    val alive: Boolean = true,
    val modelId: String = "",
    val canVote: Boolean = true,
    val revealed: Boolean = false,
    val origRole: WolfRole? = null,    // 原牌
    val deathReason: String = "",      // 死因
    val deathDay: Int = 0              // 死亡日编号
)
