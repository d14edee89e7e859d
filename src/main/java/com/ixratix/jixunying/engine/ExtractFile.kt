/*
 * Reads the whole file, then passes its name and bytes to DocExtract.
 */
package com.ixratix.jixunying.engine

import java.io.File

suspend fun extractFile(f: File): Pair<String?, String> {
    return DocExtract.extract(f.name, f.readBytes())
}
