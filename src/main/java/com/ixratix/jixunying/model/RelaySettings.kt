/*
 * Holds whether to reach the computer through relay brokers and which broker addresses to try,
 * defaulting to two public WebSocket endpoints.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 手机和电脑不在一个网里时经中转站连：中转站地址是设置。 */
@Serializable
data class RelaySettings(
    val enabled: Boolean = true,
    val brokers: List<String> = DEFAULT_BROKERS,
) {
    companion object {
        val DEFAULT_BROKERS: List<String> = listOf(
            "wss://broker.emqx.io:8084/mqtt",
            "wss://broker.hivemq.com:8884/mqtt",
        )
    }
}
