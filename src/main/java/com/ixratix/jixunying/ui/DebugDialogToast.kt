/*
 * Shows a debug snackbar when the controller's debug dialog mode is "toast".
 */
package com.ixratix.jixunying.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/**
 * debug harness：debugDialog 为 "toast" 时直接显示改文件提示，持续显示直到关闭。
 */
internal suspend fun debugDialogToast(ctl: AppController, snackbar: SnackbarHostState) {
    if (ctl.debugDialog == "toast") {
        // The Indefinite duration keeps the snackbar shown and suspends here until it is
        // dismissed.
        snackbar.showSnackbar("改文件先问我", duration = SnackbarDuration.Indefinite)
    }
}
