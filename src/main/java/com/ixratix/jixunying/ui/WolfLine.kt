/*
 * Defines a closed set of line kinds, each wrapping one event, a list of events, a note, or a seat
 * with text.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.WolfEvent
import com.ixratix.jixunying.model.WolfNote

sealed interface WolfLine {
    data class Talk(val e: WolfEvent) : WolfLine
    /**
     * Groups several events into a single line.
     */
    data class Votes(val list: List<WolfEvent>) : WolfLine
    data class Thought(val n: WolfNote) : WolfLine
    data class Sys(val e: WolfEvent) : WolfLine
    data class Typing(val seat: Int, val text: String) : WolfLine
}
