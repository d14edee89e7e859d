package com.ixratix.jixunying.engine

import java.io.File

/** 写入，失败 → 返回异常；成功 → null */
private fun chatWriteErr(f: File, text: String): Throwable? =
    runCatching { f.absoluteFile.parentFile?.mkdirs(); f.writeText(text, Charsets.UTF_8) }
        .exceptionOrNull()
