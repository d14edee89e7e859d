package com.ixratix.jixunying.ui

// 导览页搜索：标题、正文、位置任一处包含关键词（忽略大小写）即命中。
object GuideIndex {
    fun hit(p: Guide.Page, q: String): Boolean =
        listOf(p.title, p.body, p.where).any { it.contains(q, ignoreCase = true) }
}
