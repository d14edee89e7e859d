/*
 * Turns speech into text for input fields. start asks the platform to record. stop collects the
 * audio bytes and sends them as a transcribe command to the local backend. Trimmed, non-blank text
 * is then passed to onText. The recording and recognizing flags are Compose state that
 * DictationButton reads. rememberDictation owns each instance, runs the one-second timer with its
 * five-minute cap, and cancels recording on disposal. withSpoken merges the resulting text into a
 * TextFieldValue.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.Command
import kotlin.io.encoding.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 说话当打字：麦克风录音 → 本机后端转写 → 文字交给 onText。
 */
class Dictation(
    private val ctl: AppController,
    private val platform: Platform,
    private val scope: CoroutineScope,
    /** 转写出的文字交给它 */
    private val onText: (String) -> Unit,
) {
    /**
     * Becomes true only after startRecording returns no error. stop clears it before its async
     * work, so a second stop returns early.
     */
    var recording by mutableStateOf(false)
        private set
    /**
     * True only while the transcribe call is in flight. start refuses while it is set, so a new
     * recording cannot overlap a pending transcription.
     */
    var recognizing by mutableStateOf(false)
        private set
    /** 录音时长（秒） */
    var recSec by mutableStateOf(0)
        /**
         * The setter is internal so the timer in rememberDictation can advance it. start resets it
         * to 0 on each successful recording.
         */
        internal set

    fun start() {
        if (recording || recognizing) return
        scope.launch {
            val err = platform.startRecording()
            // A null error means recording began.
            if (err == null) { recSec = 0; recording = true; return@launch }
            // 缺录音权限且平台能打开应用设置时，给一个直达设置页的按钮；否则只提示一句。
            if (err == "没有录音权限：去 系统设置 → 应用 → AI集训营 → 权限 里打开麦克风" &&
                platform.canOpenAppSettings) {
                // The permission case is matched by exact text equality. showSnackbar suspends
                // until the snackbar is dismissed or its action is tapped, and only
                // ActionPerformed opens settings.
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
        // Cleared synchronously before launching, so repeated taps or the five-minute timer cannot
        // trigger a second stopRecording. Because recording is a key of the timer effect, clearing
        // it also ends the timer loop.
        recording = false
        scope.launch {
            // A null result means nothing was captured, so recognizing is never set.
            val bytes = platform.stopRecording() ?: run { ctl.toast("没有录到声音，再试一次"); return@launch }
            recognizing = true
            // 交给本机后端转写
            val rs = ctl.hub.local.call(Command.Transcribe(Base64.encode(bytes)))
            // Cleared before the result is checked, so the spinner ends on both success and
            // failure.
            recognizing = false
            if (!rs.ok) { ctl.toast(rs.message.ifBlank { "没听清，再说一次" }); return@launch }
            val text = rs.data.trim()
            // Whitespace-only transcripts count as nothing heard. Only non-blank trimmed text
            // reaches onText.
            if (text.isBlank()) ctl.toast("没听出内容，再说一次") else onText(text)
        }
    }

    /** 正在录音时直接取消，不做转写 */
    internal fun cancel() {
        // Acts only while recording. It does not touch a transcription that is already in
        // progress.
        if (recording) {
            recording = false
            platform.cancelRecording()
        }
    }
}

/**
 * 每个用语音输入的地方 remember 一个，识别出的文字交给 onText。
 * key 变化时重建 Dictation。
 */
@Composable
fun rememberDictation(ctl: AppController, key: Any?, onText: (String) -> Unit): Dictation {
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    // The remembered Dictation always calls the latest onText lambda without being rebuilt on each
    // recomposition.
    val onTextState = rememberUpdatedState(onText)
    // Rebuilt only when key changes. The old instance is then disposed, which cancels its
    // recording.
    val dictation = remember(key) { Dictation(ctl, platform, scope) { onTextState.value(it) } }

    // 录音计时，满 5 分钟自动停下
    LaunchedEffect(dictation, dictation.recording) {
        // The effect restarts whenever recording flips. When recording becomes false, the running
        // loop is cancelled and the new run returns at once.
        if (!dictation.recording) return@LaunchedEffect
        while (true) {
            delay(1000)
            // recSec counts one-second ticks. The 300th tick means 5:00, which shows the toast and
            // stops.
            dictation.recSec++
            if (dictation.recSec >= 300) {
                ctl.toast("一次最多录 5 分钟，先认这一段")
                // stop clears recording, which also restarts this effect. The break ends the loop
                // regardless.
                dictation.stop()
                break
            }
        }
    }

    // 离开组合时取消录音
    DisposableEffect(dictation) {
        // Runs on leaving composition and whenever key changes.
        onDispose { dictation.cancel() }
    }
    return dictation
}

/**
 * 输入框工具栏里的麦克风按钮：识别中显示转圈，录音中显示红色计时（点一下停下），
 * 否则点一下开始录音。
 */
@Composable
fun DictationButton(d: Dictation, desc: String) {
    // recognizing is checked first. stop clears recording before it sets recognizing, so the two
    // are not both true.
    when {
        d.recognizing -> Row(Modifier.padding(horizontal = 5.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(13.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(5.dp))
            Text("识别中…", color = Ext.c.subtle, style = MaterialTheme.typography.labelMedium)
        }
        d.recording -> Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(MaterialTheme.colorScheme.error.copy(alpha = 0.12f))
                .border(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.45f), RoundedCornerShape(50))
                .clickable { d.stop() }
                .padding(horizontal = 9.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Rounded.Mic, "停下并变成文字", modifier = Modifier.size(15.dp),
                tint = MaterialTheme.colorScheme.error)
            Spacer(Modifier.width(4.dp))
            // Example: recSec 75 gives mm 1 and ss "15", shown as 1:15. Minutes are not padded.
            val mm = d.recSec / 60
            val ss = (d.recSec % 60).toString().padStart(2, '0')
            Text("$mm:$ss", color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelMedium)
        }
        else -> ComposerIcon(Icons.Rounded.Mic, desc) { d.start() }
    }
}

/** 转写文字插在光标处；前面紧挨非空白字符时先补一个空格，光标移到插入文字之后 */
fun TextFieldValue.withSpoken(t: String): TextFieldValue {
    // Clamped so substring cannot fail on an out-of-range selection. With a range selection, the
    // text goes in at its start and the selected text is kept.
    val cur = selection.start.coerceIn(0, text.length)
    val before = text.substring(0, cur)
    // Example: text "hello", cursor at 5 and t "world" give "hello world".
    val sep = if (before.isNotEmpty() && !before.last().isWhitespace()) " " else ""
    val merged = before + sep + t + text.substring(cur)
    // The cursor collapses after the inserted text: 5 + 1 + 5 = 11 in the example above.
    return TextFieldValue(merged, TextRange(cur + sep.length + t.length))
}
