package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 两台设备互相同步的配置：模型服务、成员，以及删除墓碑。 */
@Serializable
data class PeerConfig(
    val providers: List<ProviderConfig> = emptyList(),
    val members: List<Member> = emptyList(),
    val deleted: List<MemoryTombstone> = emptyList(),
    val convDeleted: List<MemoryTombstone> = emptyList(),
)
