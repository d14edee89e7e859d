/*
 * Shows the current background recorder problem as a card that can be dismissed, with shortcuts to
 * the provider and memory settings tabs. Nothing renders when the problem text is blank.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.AppState

/** 后台出的问题（记录员记不了、压缩不了）：说明一句，去模型服务、换记录员，或知道了先收起。 */
@Composable
fun BgProblems(c: AppController, st: AppState) {
    val problem = st.recorderProblem
    // 收起只管这一条；换了新问题再出来
    var dismissed by remember(problem) { mutableStateOf(false) }
    // Blank text means there is no problem. Dismissal is kept only in composition memory; nothing
    // is saved.
    if (problem.isBlank() || dismissed) return
    Box(Modifier.widthIn(max = CHAT_MAX_WIDTH).padding(horizontal = 16.dp, vertical = 4.dp)) {
        SectionCard {
            Text(problem, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            Row {
                // Each shortcut opens settings at a specific tab, which also clears any open main
                // page, so the card's conversation is replaced by settings.
                TextButton({ c.openSettings(SettingsTab.PROVIDERS) }, content = goToModelServiceLabel)
                TextButton({ c.openSettings(SettingsTab.MEMORY) }, content = switchRecorderLabel)
                TextButton({ dismissed = true }, content = acknowledgeLabel)
            }
        }
    }
}
