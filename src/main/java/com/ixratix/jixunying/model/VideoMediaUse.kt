/*
 * Holds the string codes that tag how a media item is used in video generation, a list and a set
 * over them, and a lookup from code to Chinese display label.
 */
package com.ixratix.jixunying.model

/**
 * 视频生成的多媒体用途。
 */
object VideoMediaUse {
    const val FIRST = "first_frame"
    const val LAST = "last_frame"
    const val IMAGE = "reference_image"
    const val VIDEO = "reference_video"
    const val AUDIO = "reference_audio"
    const val FILE = "file"
    const val LINK = "link"

    val all = listOf(FIRST, LAST, IMAGE, VIDEO, AUDIO, FILE, LINK)
    /**
     * Holds just the two frame uses, apart from the reference, document and link uses.
     */
    val frames = setOf(FIRST, LAST)

    /**
     * A code outside the known ones is returned unchanged as its own label.
     */
    fun label(use: String): String = when (use) {
        FIRST -> "首帧"
        LAST -> "尾帧"
        IMAGE -> "参考图"
        VIDEO -> "参考视频"
        AUDIO -> "参考音频"
        FILE -> "文档"
        LINK -> "网页"
        else -> use
    }
}
