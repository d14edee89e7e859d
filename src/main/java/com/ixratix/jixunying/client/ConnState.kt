package com.ixratix.jixunying.client

/** 跟电脑的连接状态。 */
sealed interface ConnState {
    /** 正在找电脑（头一回连）。 */
    data object Connecting : ConnState
    data object Connected : ConnState
    /** 没连上或断了；[reason] 是给人看的原因。重连期间一直保持这个状态。 */
    data class Failed(val reason: String) : ConnState
}
