/*
 * Keeps one serializable wolf game record with its seats, events, notes, outcome, metrics and
 * timing, plus derived role, label and human-seat views.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * Most fields have defaults, so stored records that lack them still decode.
 */
@Serializable
data class WolfGameRecord(
    val id: String,
    val board: WolfBoard? = null,
    val seats: List<WolfSeat>,
    val events: List<WolfEvent> = emptyList(),
    val notes: List<WolfNote> = emptyList(),
    val winner: String = "",
    val endReason: String = "",
    val metrics: List<WolfSeatMetric> = emptyList(),
    val firstDivergence: Int = 0,
    val startedAt: Long = 0, val endedAt: Long = 0, val error: String = "",
    val calls: Int = 0,
    val day: Int = 0,
    val roles: List<WolfRole> = emptyList(),
    val setupName: String = "",
    val phase: String = "",
) {
    // Stored roles first, then the board's roles, then each seat's original (or current) role.
    val roleList: List<WolfRole> get() =
        roles.ifEmpty { board?.roles ?: seats.map { it.origRole ?: it.role } }

    val label: String get() {
        // Falls back to the seat count when no setup name is set, e.g. 8 seats gives "8 人局".
        val head = if (setupName.isBlank()) "${seats.size} 人局" else setupName
        // The role text comes from roleList, so it uses the same fallback order.
        return "$head · ${WolfText.roles(roleList)}"
    }

    /**
     * False when the seat list is empty.
     */
    val hasHuman: Boolean get() = seats.any { it.human }
}
