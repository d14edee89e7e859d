/*
 * Pairs a CodeMode with an auto flag that replaces its label.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.CodeMode

private data class ModeOpt(val mode: CodeMode, val auto: Boolean = false) {
    val label get() = if (auto) "自动" else mode.label
    val open: Boolean get() = false
}
