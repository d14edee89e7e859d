package com.ixratix.jixunying.engine

import java.io.File

import kotlin.Pair

/** 用 [DocExtract] 按文件名和内容把文件抽成文本。 */
internal fun CodeAgent.readFileExtract(file: File): Pair<String?, String> =
    DocExtract.extract(file.name, file.readBytes())
