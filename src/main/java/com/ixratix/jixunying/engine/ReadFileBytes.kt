/*
 * Reads the entire file into a byte array in one call.
 */
package com.ixratix.jixunying.engine

import java.io.File

suspend fun readFileBytes(f: File): ByteArray {
    return f.readBytes()
}
