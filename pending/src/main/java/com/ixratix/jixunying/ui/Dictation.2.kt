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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * 每个用语音输入的地方 remember 一个，识别出的文字交给 onText。
 * key 变化时重建 Dictation。
 */
@Composable
fun rememberDictation(ctl: AppController, key: Any?, onText: (String) -> Unit): Dictation {
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    // The Dictation is built once per key, so it reads onText through this state and always calls
    // the latest lambda, not the one from its first composition.
    val onTextState = rememberUpdatedState(onText)
    val dictation = remember(key) { Dictation(ctl, platform, scope) { onTextState.value(it) } }

    // 录音计时，满 5 分钟自动停下
    LaunchedEffect(dictation, dictation.recording) {
        if (!dictation.recording) return@LaunchedEffect
        while (true) {
            delay(1000)
            dictation.recSec++
            if (dictation.recSec >= 300) {
                ctl.toast("一次最多录 5 分钟，先认这一段")
                // break follows stop so the loop does not keep counting past 300 seconds.
                dictation.stop()
                break
            }
        }
    }

    // 离开组合时取消录音
    DisposableEffect(dictation) {
        // This also runs when key changes, so the replaced Dictation is cancelled too.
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
            val mm = d.recSec / 60
            // Only seconds are padded: recSec 75 shows "1:15".
            val ss = (d.recSec % 60).toString().padStart(2, '0')
            Text("$mm:$ss", color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelMedium)
        }
        else -> ComposerIcon(Icons.Rounded.Mic, desc) { d.start() }
    }
}

/** 转写文字插在光标处；前面紧挨非空白字符时先补一个空格，光标移到插入文字之后 */
fun TextFieldValue.withSpoken(t: String): TextFieldValue {
    // Insertion uses selection.start only, so selected text is kept rather than replaced.
    val cur = selection.start.coerceIn(0, text.length)
    val before = text.substring(0, cur)
    // For text "abc" with the cursor at 3 and t "hi", the result is "abc hi" with the cursor at 6.
    val sep = if (before.isNotEmpty() && !before.last().isWhitespace()) " " else ""
    val merged = before + sep + t + text.substring(cur)
    return TextFieldValue(merged, TextRange(cur + sep.length + t.length))
}
