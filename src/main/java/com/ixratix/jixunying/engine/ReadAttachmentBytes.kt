/*
 * Reads a chosen file fully into memory, and read errors reach the caller.
 */
package com.ixratix.jixunying.engine

import java.io.File

/** 把选来的文件/图片读成字节;读取异常透传。 */
internal class ReadAttachmentBytes(private val file: File) {

    /** post: 文件全部内容 */
    suspend fun run(): ByteArray {
        return file.readBytes()
    }

}
