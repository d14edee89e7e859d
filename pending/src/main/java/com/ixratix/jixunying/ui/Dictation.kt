package com.ixratix.jixunying.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixratix.jixunying.model.Command
import kotlin.io.encoding.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 说话当打字：麦克风录音 → 本机后端转写 → 文字交给 onText。
 */
internal class Dictation(
    private val ctl: AppController,
    private val platform: Platform,
    private val scope: CoroutineScope,
    /** 转写出的文字交给它 */
    private val onText: (String) -> Unit,
) {
    var recording by mutableStateOf(false)
        private set
    var recognizing by mutableStateOf(false)
        private set
    /** 录音时长（秒） */
    var recSec by mutableStateOf(0)
        internal set

    fun start() {
        // Ignored while recording or while a transcript is pending, so only one recording runs at
        // a time.
        if (recording || recognizing) return
        scope.launch {
            val err = platform.startRecording()
            // The counter resets and the flag rises only after recording has actually started.
            if (err == null) { recSec = 0; recording = true; return@launch }
            // 缺录音权限且平台能打开应用设置时，给一个直达设置页的按钮；否则只提示一句。
            if (err == "没有录音权限：去 系统设置 → 应用 → AI集训营 → 权限 里打开麦克风" &&
                platform.canOpenAppSettings) {
                val r = ctl.snackbar.showSnackbar(
                    err,
                    actionLabel = "去设置",
                    withDismissAction = true,
                    duration = SnackbarDuration.Long,
                )
                if (r == SnackbarResult.ActionPerformed) platform.openAppSettings()
            } else {
                ctl.toast(err)
            }
        }
    }

    fun stop() {
        if (!recording) return
        // Cleared before launching, so a second stop call returns at once.
        recording = false
        scope.launch {
            val bytes = platform.stopRecording() ?: run { ctl.toast("没有录到声音，再试一次"); return@launch }
            recognizing = true
            // 交给本机后端转写
            val rs = ctl.hub.local.call(Command.Transcribe(Base64.encode(bytes)))
            // Cleared before the result is checked, so both the ok and failure paths end with
            // recognizing false.
            recognizing = false
            if (!rs.ok) { ctl.toast(rs.message.ifBlank { "没听清，再说一次" }); return@launch }
            val text = rs.data.trim()
            // onText only ever receives trimmed, non-empty text.
            if (text.isBlank()) ctl.toast("没听出内容，再说一次") else onText(text)
        }
    }

    /** 正在录音时直接取消，不做转写 */
    internal fun cancel() {
        // Does nothing during recognition; a pending transcript still reaches onText.
        if (recording) {
            recording = false
            platform.cancelRecording()
        }
    }
}
