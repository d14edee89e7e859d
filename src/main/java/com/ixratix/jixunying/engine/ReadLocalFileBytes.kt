package com.ixratix.jixunying.engine

import java.io.File

/** 本地文件读成字节。 */
private suspend fun readLocalFileBytes(f: File): ByteArray = f.readBytes()
