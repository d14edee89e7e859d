/*
 * Shows a floating pill that scrolls a lazy list back to item 0 once the user has scrolled away
 * from it. It also shows how many items arrived since then. A derived state turns the scroll
 * position into visibility. A remembered baseline count holds what was already seen, and the
 * difference between it and the current count drives both the label and the horizontal padding.
 * Tapping the pill starts an animated scroll on a coroutine scope tied to this composition.
 */
package com.ixratix.jixunying.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun BoxScope.JumpToLatest(listState: LazyListState, count: Int, bottomPad: Dp) {
    // Because this is derived, the composable recomposes only when the boolean flips, not on every
    // scrolled pixel. At index 1, a pixel offset of 700 counts as away and 500 does not.
    val away by remember(listState) {
        derivedStateOf {
            listState.firstVisibleItemIndex > 1 ||
                (listState.firstVisibleItemIndex == 1 && listState.firstVisibleItemScrollOffset > 600)
        }
    }
    // Holds the count from the last time the list was near item 0. It is keyed on listState, so a
    // new list state restarts it at the current count.
    val seen = remember(listState) { mutableIntStateOf(count) }
    // Runs again whenever away or count changes. While the list is near item 0, each new count is
    // absorbed into the baseline, so only items that arrive while away are counted.
    LaunchedEffect(away, count) { if (!away) seen.intValue = count }
    // Gives the number of items added since the baseline: seen 40 and count 43 give 3. If count
    // falls below seen, the result stays at 0 and the label is hidden.
    val coerced = (count - seen.intValue).coerceAtLeast(0)
    val scope = rememberCoroutineScope()
    AnimatedVisibility(
        visible = away,
        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp + bottomPad),
        enter = fadeIn() + scaleIn(initialScale = 0.8f),
        exit = fadeOut() + scaleOut(targetScale = 0.8f),
    ) {
        val shape = RoundedCornerShape(20.dp)
        Row(
            modifier = Modifier
                .heightIn(min = 40.dp)
                .shadow(6.dp, shape)
                .clip(shape)
                .background(MaterialTheme.colorScheme.surface)
                .border(1.dp, Ext.c.border, shape)
                .clickable { scope.launch { listState.animateScrollToItem(0) } }
                .padding(horizontal = if (coerced > 0) 14.dp else 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.KeyboardArrowDown, "回到最新", modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
            // The label appears only for a positive count, which is the same case in which the row
            // padding above widens from 8.dp to 14.dp.
            if (coerced > 0) Text("$coerced 条新消息", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        }
    }
}
