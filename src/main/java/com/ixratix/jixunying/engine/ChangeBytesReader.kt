/*
 * Any exception while reading the change's file turns into null instead of reaching the caller.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.Snapshot

/** 读改动后文件的当前字节；读失败时为 null。 */
class ChangeBytesReader(private val change: Snapshot.Change) {
    fun read(): ByteArray? = runCatching { change.file.readBytes() }.getOrNull()
}
