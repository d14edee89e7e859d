/*
 * Renders one history search hit as a clickable column inside a lazy list. It takes the hit at
 * index i and remembers a HistoryHitOpener for it, so the handler is rebuilt only when the
 * controller, the hit or the navigation callback changes. Clicking hands control to that opener.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.HistoryHit

// 渲染一条历史搜索命中:会话标题 · 发送者,以及摘要
class HistoryItemRow(
    private val items: List<HistoryHit>,
    private val ctl: AppController,
    private val onNavigate: () -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val h: HistoryHit = items[i]
        val onClick = remember(ctl, h, onNavigate) { HistoryHitOpener(ctl, h, onNavigate) }
        // The 1dp padding before clip leaves a gap between rows outside the rounded click area.
        // The padding after clickable adds inner spacing that stays inside the clickable region.
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Title and sender share one ellipsized line, so a long title can push the sender out
            // of view.
            Text(text = "${h.convTitle} · ${h.sender}", style = MaterialTheme.typography.labelMedium, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The snippet gets up to two lines in the subtle color before it is ellipsized.
            Text(text = h.snippet, color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall, overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
    }
}
