/*
 * Submits the lobby's roles, seat picks and option flags as a start command, then clears busy. On
 * failure it stores the server message or a fallback; on success it resets wolfView and sets
 * wolfShowLast.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.WolfRole
import com.ixratix.jixunying.model.WolfSeatPick

/**
 * 开局：把当前选定的配置提交给服务端。
 */
internal suspend fun wolfLobbyStart(
    ctl: AppController, roles: List<WolfRole>, picks: SnapshotStateList<WolfSeatPick>,
    presetName: MutableState<String>, host: MutableState<Boolean>, step: MutableState<Boolean>,
    judge: MutableState<Boolean>, useExp: MutableState<Boolean>,
    busy: MutableState<Boolean>, error: MutableState<String>,
) {
    // Step mode is sent only together with host mode, and the picks are copied into a plain list.
    val r = ctl.backend.call(
        Command.WolfStart(
            roles, picks.toList(), presetName.value, host.value && step.value, judge.value,
            useExp.value
        )
    )
    busy.value = false
    if (!r.ok) error.value = r.message.ifBlank { "开不了" }
    else { ctl.wolfView = ""; ctl.wolfShowLast = true }
}
