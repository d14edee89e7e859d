/*
 * Animates the pager one page back from its current page.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPreviousPage(state: PagerState) {
    state.animateScrollToPage(state.currentPage - 1)
}
