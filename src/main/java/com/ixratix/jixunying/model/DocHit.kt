package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 文档检索命中的一段。 */
@Serializable
data class DocHit(
    val path: String,
    val name: String,
    val snippet: String = "",
    val score: Double = 0.0,
)
