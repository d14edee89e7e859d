package com.ixratix.jixunying.engine

import android.net.ConnectivityManager
import android.net.TrafficStats
import android.os.Process

/** 上一次取样：时刻、全机收发字节、本应用收发字节。 */
private var lastNetSample: LongArray? = null

/**
 * 此刻的网络负载：别的应用每秒收发多少字节（跟上一次取样相减，头一回为 0），
 * 以及当前网络是不是计费的（手机流量）。
 */
@Synchronized
fun networkLoad(): NetLoad {
    val now = System.currentTimeMillis()
    val uid = Process.myUid()
    val total = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes()
    val mine = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid)
    val prev = lastNetSample
    lastNetSample = longArrayOf(now, total, mine)
    // TrafficStats gives -1 where it is unsupported; then other traffic counts as none.
    val other = if (prev == null || now <= prev[0] || total < 0 || mine < 0 || prev[1] < 0 || prev[2] < 0) 0L
        else ((total - prev[1]) - (mine - prev[2])).coerceAtLeast(0) * 1000 / (now - prev[0])
    val cm = AndroidEnv.context?.getSystemService(ConnectivityManager::class.java)
    return NetLoad(other, cm?.isActiveNetworkMetered ?: false)
}
