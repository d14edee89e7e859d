/*
 * Calls localVideoAudio with the fixed argument 600 and returns its nullable result as is.
 */
package com.ixratix.jixunying.engine

import java.io.File

internal suspend fun digestVideoAudio(file: File): Pair<ByteArray, Double>? =
    localVideoAudio(file, 600)
