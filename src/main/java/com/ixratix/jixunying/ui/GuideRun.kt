/*
 * Holds the running tour's shared state: the current page, its labels, step index and total, and
 * the step callbacks, which do nothing until assigned.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// 顶层导览运行态。
object GuideRun {
    var page by mutableStateOf<Guide.Page?>(null)
    var label by mutableStateOf("")
    var index by mutableIntStateOf(0); var total by mutableIntStateOf(0)
    var counter by mutableStateOf("")
    var skipLabel by mutableStateOf("")
    /**
     * These callbacks are plain vars, not Compose state, so reassigning one does not cause
     * recomposition.
     */
    var prev: () -> Unit = {}; var next: () -> Unit = {}; var skip: () -> Unit = {}; var close: () -> Unit = {}
}
