package com.ixratix.jixunying.ui

/** 读上次侧栏收起偏好。 */
fun restoreSidebarCollapsed(ctl: AppController, platform: Platform) { ctl.sidebarCollapsed = platform.getPref("sidebar.collapsed") == "1" }
