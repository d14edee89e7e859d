/*
 * Turns an item-based contentType function into an index-based one by looking up items[index].
 */
package com.ixratix.jixunying.ui

// 侧边栏会话列表的 item contentType：按下标取出会话交给 contentType 函数
class CodeSessionSidebarItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
