package com.ixratix.jixunying.engine

import java.io.File

/** 写入前的快照；非文件 → ""，读失败 → null */
private fun chatWriteBefore(f: File): String? =
    if (f.isFile) runCatching { f.readText() }.getOrNull() else ""
