package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 生成好的文件（Word/Excel/PPT 等），字节用 base64 带着。 */
@Serializable
data class ExportedFile(val name: String, val base64: String)
