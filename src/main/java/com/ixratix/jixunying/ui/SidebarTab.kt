package com.ixratix.jixunying.ui

/** 侧边栏标签：对话 | Code | 狼人杀 */
enum class SidebarTab(val label: String) { CHAT("对话"), CODE("Code"), WOLF("狼人杀") }
