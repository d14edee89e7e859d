/*
 * Reads a file's whole text, giving null instead of throwing on any failure.
 */
package com.ixratix.jixunying.engine

import java.io.File

private suspend fun readTextOrNull(file: File): String? = runCatching { file.readText() }.getOrNull()
