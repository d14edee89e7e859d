/*
 * Writes the bytes to a new timestamp-named .wav file in cacheDir.
 */
package com.ixratix.jixunying

import java.io.File

internal fun MainActivity.makeWavFile(bytes: ByteArray): File =
    File(cacheDir, "speak-${System.currentTimeMillis()}.wav").apply { writeBytes(bytes) }
