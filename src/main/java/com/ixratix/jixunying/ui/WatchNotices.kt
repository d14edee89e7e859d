/*
 * Turns store notices into snackbars one at a time, because showSnackbar suspends until the
 * snackbar closes.
 */
package com.ixratix.jixunying.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.ixratix.jixunying.client.Backend

/** 监听 store.notices 流自动弹 snackbar；错误提示显示得更久。 */
internal suspend fun watchNotices(backend: Backend, snackbar: SnackbarHostState) {
    backend.store.notices.collect { n ->
        snackbar.showSnackbar(n.text, duration = if (n.error) SnackbarDuration.Long else SnackbarDuration.Short)
    }
}
