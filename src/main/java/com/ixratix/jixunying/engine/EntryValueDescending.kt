/*
 * Orders map entries by their Int value, largest first, by reversing compareTo.
 */
package com.ixratix.jixunying.engine

import kotlin.Comparator

private class EntryValueDescending : Comparator<Map.Entry<Int, Int>> {
    // 按计数从大到小排（最主色在前）
    override fun compare(a: Map.Entry<Int, Int>, b: Map.Entry<Int, Int>) = b.value.compareTo(a.value)
}
