/*
 * Reads the whole file into memory in one call, without switching dispatchers.
 */
package com.ixratix.jixunying.engine

import java.io.File

private suspend fun editImageBytes(f: File): ByteArray = f.readBytes()
