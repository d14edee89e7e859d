package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 已删除记忆的 Tombstone（id 与删除时间）。 */
@Serializable
data class MemoryTombstone(val id: String, val deletedAt: Long)
