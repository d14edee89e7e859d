/*
 * Asks the backend for GitHub CLI status; ghStatus is null while pending, then holds data, or
 * message if data is blank.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableState
import com.ixratix.jixunying.model.Command

// 检查 GitHub CLI 状态
suspend fun checkGitHubStatus(ctl: AppController, ghStatus: MutableState<String?>, ghOk: MutableState<Boolean?>) {
    ghStatus.value = null
    val r = ctl.backend.call(Command.GitHubStatus)
    ghOk.value = r.ok
    ghStatus.value = r.data.ifBlank { r.message }
}
