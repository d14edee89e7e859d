/*
 * Holds decoded images by id in memory, dropping the earliest-inserted one once more than 60 are
 * held.
 */
package com.ixratix.jixunying.ui

import androidx.compose.ui.graphics.ImageBitmap

// 浏览缓存：按 id 记忆已解码的原图（ImageBitmap），放在进程内存里。
object ImageCache {
    private val map = LinkedHashMap<String, ImageBitmap>()
    fun get(id: String): ImageBitmap? = map[id]
    fun put(id: String, img: ImageBitmap) {
        map[id] = img
        // 简单封顶，防内存爆：超过 60 张就踢最早放入的
        while (map.size > 60) {
            // Keys iterate in insertion order, and overwriting an existing id keeps its old slot.
            val oldest = map.keys.first()
            map.remove(oldest)
        }
    }
}
