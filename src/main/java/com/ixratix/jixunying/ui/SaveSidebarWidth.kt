package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableState

/** 拖拽松手后持久化侧栏宽度。 */
fun saveSidebarWidth(platform: Platform, sideW: MutableState<Float>) { platform.setPref("sidebar.width", sideW.value.toString()) }
