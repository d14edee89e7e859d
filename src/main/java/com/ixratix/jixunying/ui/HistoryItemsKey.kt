/*
 * Index-based key lookup that applies the history-hit key function to items[index].
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.HistoryHit

class HistoryItemsKey(
    private val key: (HistoryHit) -> Any,
    private val items: List<HistoryHit>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
