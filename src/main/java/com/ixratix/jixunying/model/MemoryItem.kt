/*
 * Holds one remembered text entry with its source, timestamps, pin flag and conversation links,
 * for kotlinx.serialization.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * Decoded input needs only id and text; any other missing field takes its default.
 */
@Serializable
data class MemoryItem(
    val id: String,
    val text: String,
    val kind: String = "关于我",
    val source: String = "",
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val pinned: Boolean = false,
    val topic: String = "",
    val convId: String = "",
    val messageId: String = "",
    val quote: String = ""
)
