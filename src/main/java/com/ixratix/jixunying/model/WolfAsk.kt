package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * A prompt for one seat: the seats it may pick, whether "no one" is allowed, whether a save
 * is possible, who may be poisoned, and any free-form options.
 */
@Serializable
data class WolfAsk(
    val id: String = "",
    val seat: Int = 0,
    val kind: String = "",
    val what: String = "",
    val text: String = "",
    val allowed: List<Int> = emptyList(),
    val allowZero: Boolean = false,
    val canSave: Boolean = false,
    val poisonable: List<Int> = emptyList(),
    val options: List<String> = emptyList(),
)
