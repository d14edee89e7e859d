/*
 * Holds the engine's shared Android context, and sets up PdfBox resources whenever a non-null
 * context is assigned.
 */
package com.ixratix.jixunying.engine

import android.content.Context
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

/** 安卓环境句柄：保存引擎取用的上下文。 */
object AndroidEnv {
    @Volatile
    var context: Context? = null
        set(value) {
            field = value
            // 设好上下文时初始化 PdfBox-Android 的资源加载器，失败则忽略。
            if (value != null) runCatching { PDFBoxResourceLoader.init(value) }
        }
}
