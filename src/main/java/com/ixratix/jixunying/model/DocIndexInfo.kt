/*
 * Serializable snapshot of a document index's count, scan state, progress text, root lists and
 * permission flag.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates absent fields and an empty constructor call
 * yields an idle, empty index.
 */
@Serializable
data class DocIndexInfo(
    val count: Int = 0,
    val scanning: Boolean = false,
    val progress: String = "",
    val scannedAt: Long = 0,
    val roots: List<String> = emptyList(),
    val weixinRoots: List<String> = emptyList(),
    val needPermission: Boolean = false
)
