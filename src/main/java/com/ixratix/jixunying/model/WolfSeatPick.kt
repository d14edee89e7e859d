package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 预置座位的起始配置：登记人ID + 名字 + 起始身份（可为空）。 */
@Serializable
data class WolfSeatPick(
    val memberId: String = "",
    val humanName: String = "",
    val role: WolfRole? = null,
)
