package com.ixratix.jixunying.engine

import kotlinx.serialization.Serializable

/** 单条向量条目：源 + 指纹。 */
@Serializable
data class VecEntry(val source: VecSource, val hash: String)
