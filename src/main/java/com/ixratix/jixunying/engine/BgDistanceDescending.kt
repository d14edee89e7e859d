/*
 * Comparator for color Ints by PhotoEdit.dist to bg, with its arguments swapped to reverse the
 * order.
 */
package com.ixratix.jixunying.engine

internal class BgDistanceDescending(private val bg: Int) : Comparator<Int> {
    override fun compare(a: Int, b: Int) =
        PhotoEdit.dist(b, bg).compareTo(PhotoEdit.dist(a, bg))   // 离背景最远的排在前
}
