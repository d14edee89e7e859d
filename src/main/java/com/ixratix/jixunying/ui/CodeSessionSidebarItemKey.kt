package com.ixratix.jixunying.ui

// 侧边栏会话列表的 item key：按下标取出会话交给 key 函数
class CodeSessionSidebarItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * index must be within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
