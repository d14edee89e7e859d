package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** A note attached to a seat on a given day. */
@Serializable
data class WolfNote(
    val day: Int,
    val seat: Int,
    val kind: String,
    val stage: String = "",
    val text: String = "",
    val most: Int = 0,
    val confidence: Int = 0,
    val probs: Map<Int, Int> = emptyMap(),
    val at: Long = 0L,
)
