/*
 * Serializable pairing request; none of its four fields has a default, so decoding requires each.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

@Serializable data class PairRequest(
    val deviceId: String,
    val deviceName: String,
    val deviceKey: String,
    val ts: Long
)
