package com.ixratix.jixunying.engine

import kotlinx.serialization.Serializable

/**
 * 一份项目文档的条目。
 */
@Serializable
data class DocEntry(
    val path: String,
    val name: String,
    val size: Long,
    val mtime: Long,
    val chars: Int = 0,
    val note: String = "",
)
