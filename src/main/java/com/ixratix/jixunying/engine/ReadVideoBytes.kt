package com.ixratix.jixunying.engine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** 在 IO 线程上读出文件的全部字节 */
internal suspend fun readVideoBytes(file: File): ByteArray =
    withContext(Dispatchers.IO) { file.readBytes() }
