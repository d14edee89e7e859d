package com.ixratix.jixunying.engine

/** 网络负载：其他流量的速率（字节/秒）和当前网络是否计费。 */
class NetLoad(
    val otherBytesPerSec: Long,
    val metered: Boolean,
)
