/*
 * Orders WolfAsk values by ascending seat, so seat 2 sorts before seat 5.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.WolfAsk

/** 按座位号升序排 [WolfAsk] */
internal class WolfAskSeatComparator : Comparator<WolfAsk> {
    override fun compare(a: WolfAsk, b: WolfAsk) = a.seat.compareTo(b.seat)
}
