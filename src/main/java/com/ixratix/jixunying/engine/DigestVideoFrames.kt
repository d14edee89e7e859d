/*
 * Calls localVideoFrames with the fixed arguments 6 and 1024 and returns its pair as is.
 */
package com.ixratix.jixunying.engine

import java.io.File

internal suspend fun digestVideoFrames(file: File): Pair<List<ByteArray>, Double> =
    localVideoFrames(file, 6, 1024)
