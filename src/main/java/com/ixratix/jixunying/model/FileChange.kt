package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 编程时改了一个文件：增删行数和差异文本。 */
@Serializable
data class FileChange(
    val id: String,
    val path: String,
    val diff: String = "",
    val added: Int = 0,
    val removed: Int = 0,
    val created: Boolean = false,
)
