/*
 * Fetches a trimmed tool step's full contents when its detail is expanded, and shows a status line
 * while that runs. rememberFullStep keeps the fetched step and the note in Compose state, and
 * returns the merged step with the note for StepLoadNote.
 */
package com.ixratix.jixunying.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.ToolStep
import com.ixratix.jixunying.model.appJson
import kotlin.coroutines.cancellation.CancellationException

/**
 * 工具步骤被裁短后还能点开看完整细节：展开时向电脑要回这一步的完整内容（`Command.LoadStep`），
 * 取到就换成完整的输入/输出，期间显示一行小提示。
 *
 * 没裁的步骤（`t.trimmed` 为 false）不去取：`full` 恒为 null、`note` 恒为空，返回原步骤。
 */
@Composable
fun rememberFullStep(ctl: AppController, convId: String, messageId: String, t: ToolStep, open: Boolean): Pair<ToolStep, String> {
    // Both states are keyed on t.id, so a different step starts with no cached copy and no note.
    val full = remember(t.id) { mutableStateOf<ToolStep?>(null) }
    val note = remember(t.id) { mutableStateOf("") }
    // A change in status fields (ok, approval, note) while open refetches, so the full copy
    // follows the step's updates.
    LaunchedEffect(open, t.trimmed, t.id, t.ok, t.approval, t.note) {
        if (!open || !t.trimmed) return@LaunchedEffect
        note.value = "正在从电脑取这一步的内容…"
        // A throw becomes null and falls to the error note; a
        // cancelled fetch stops here and writes no note.
        val r = runCatching { ctl.backend.call(Command.LoadStep(convId, messageId, t.id)) }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()
        // A non-ok reply and data that fails to decode both give null here.
        val s = r?.takeIf { it.ok }?.let { runCatching { appJson.decodeFromString(ToolStep.serializer(), it.data) }.getOrNull() }
        // The backend's own message is preferred when it is not blank.
        if (s != null) { full.value = s; note.value = "" } else note.value = r?.message?.takeIf { it.isNotBlank() } ?: "取不到这一步的内容（电脑不在线？）"
    }
    val step = full.value
    // Only input and output come from the fetched copy; other fields stay from t. A step no longer
    // trimmed is returned unchanged.
    return (if (step != null && t.trimmed) t.copy(input = step.input, output = step.output) else t) to note.value
}

/** 展开区里的淡色提示行；无提示就不占位（不影响没裁的步骤的布局）。 */
@Composable
fun StepLoadNote(note: String) {
    if (note.isNotBlank()) Text(note, color = Ext.c.subtle, style = MaterialTheme.typography.bodySmall)
}
