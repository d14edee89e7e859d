package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 记忆使用统计。 */
@Serializable
data class MemoryUse(val last: Long = 0, val count: Int = 0)
