package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/**
 * 记忆包：items 是记忆条目，deleted 是删除墓碑。两个字段都带默认值。
 */
@Serializable
data class MemoryBundle(
    val items: List<MemoryItem> = emptyList(),
    val deleted: List<MemoryTombstone> = emptyList()
)
