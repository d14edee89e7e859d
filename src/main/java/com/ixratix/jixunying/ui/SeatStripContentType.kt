/*
 * Turns a per-seat content-type function into an index lookup over a fixed seat list.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.WolfSeat

internal class SeatStripContentType(
    private val contentType: (WolfSeat) -> Any?,
    private val items: List<WolfSeat>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
