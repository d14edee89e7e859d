package com.ixratix.jixunying.engine

import java.io.File

/** Android 端暂无页面浏览器实现，返回 null。 */
fun createPageBrowser(profileDir: File): PageBrowser? = null
