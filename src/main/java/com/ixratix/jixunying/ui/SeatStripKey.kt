/*
 * Turns a per-seat key function into an index lookup over a fixed seat list.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.WolfSeat

internal class SeatStripKey(
    private val key: (WolfSeat) -> Any,
    private val items: List<WolfSeat>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
