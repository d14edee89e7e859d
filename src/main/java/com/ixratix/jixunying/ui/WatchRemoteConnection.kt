/*
 * Reads remote and useRemote once at the start, so it does nothing unless a remote backend exists
 * and remote mode is on when called.
 */
package com.ixratix.jixunying.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import com.ixratix.jixunying.client.ConnState
import com.ixratix.jixunying.client.Hub
import com.ixratix.jixunying.client.RemoteBackend
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/**
 * 远程模式下一直听连接状态；Failed 状态 8 秒内没有变化 → 自动切回本机 + 提示。
 * collectLatest 保证期间来了新状态就取消这次等待。
 */
internal suspend fun watchRemoteConnection(
    remote: State<RemoteBackend?>, useRemote: State<Boolean>, hub: Hub,
    snackbar: SnackbarHostState,
) {
    val r = remote.value ?: return
    if (!useRemote.value) return
    r.conn.collectLatest { c ->
        if (c is ConnState.Failed) {
            delay(8_000)
            // The fallback is written through hub.useRemote; the useRemote State parameter is only
            // read at the start.
            hub.useRemote.value = false
            snackbar.showSnackbar("电脑没连上，已切回本机（${c.reason}）", duration = SnackbarDuration.Long)
        }
    }
}
