/*
 * Draws one seat cell of a lazy strip, chosen by index from the seat list. The accent switches to
 * the error color only when the seat's role is shown and is a wolf. Alive seats get a faint accent
 * fill, and seats that are thinking or are the viewer get an accent border. The cell stacks the
 * avatar (with a cross over dead seats), the seat number, the name and a bottom line.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixratix.jixunying.model.AppState
import com.ixratix.jixunying.model.WolfSeat

internal class SeatStripItemContent(
    private val items: List<WolfSeat>,
    private val showRole: (WolfSeat) -> Boolean,
    private val thinking: List<Int>,
    private val viewer: Int,
    private val state: AppState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val s = items[i]
        val showR = showRole(s)
        // A hidden role never reveals wolf status through color, because key is false whenever
        // showRole rejects the seat.
        val key = (if (showR) s.role.wolf else false)
        val accent = if (key) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
        // Example: with thinking = [3] and viewer = 5, seats 3 and 5 get a 1.5 dp accent border,
        // and every other seat gets a zero-width transparent one.
        val highlight = s.no in thinking || s.no == viewer
        val base = Modifier.width(64.dp)
        // The clip comes before the background so the fill is rounded, and the padding comes last
        // so it sits inside the border.
        val baseClip = base.clip(RoundedCornerShape(12.dp))
        val baseBg = baseClip.background(
            if (s.alive) accent.copy(alpha = 0.06f) else Color.Transparent
        )
        val baseBorder = baseBg.border(
            width = if (highlight) 1.5.dp else 0.dp,
            color = if (highlight) accent else Color.Transparent,
            shape = RoundedCornerShape(12.dp),
        )
        val baseItemModifier = baseBorder.padding(vertical = 6.dp)
        Column(
            modifier = baseItemModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(contentAlignment = Alignment.Center) {
                SeatAvatar(s, state, 34)
                if (!s.alive) Text("✕", color = MaterialTheme.colorScheme.error, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Text("${s.no}号", color = if (s.alive) accent else Ext.c.subtle, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
            Text(s.name, color = if (s.alive) MaterialTheme.colorScheme.onSurface else Ext.c.subtle,
                maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
            // Role text wins over the thinking label, and the single space keeps the line's height
            // when neither applies.
            val bottom = if (showRole(s)) "${s.role.icon}${s.role.label}" else if (s.no in thinking) "思考中" else " "
            Text(bottom, color = Ext.c.subtle, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
        }
    }
}
