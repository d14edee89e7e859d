/*
 * Directories, missing paths and read errors all give the same empty string as an empty file.
 */
package com.ixratix.jixunying.engine

import java.io.File

/** 读文件当前文本；不是文件或读失败时为空串。 */
class FileTextReader(private val file: File) {
    fun read(): String = runCatching { if (file.isFile) file.readText() else "" }.getOrDefault("")
}
