package com.ixratix.jixunying.engine

import java.io.File

/** 读文件原字节。 */
internal fun CodeAgent.readFileBytes(file: File): ByteArray? = file.readBytes()
