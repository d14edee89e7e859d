package com.ixratix.jixunying.engine

import java.io.File

/** 本地视频抽帧。 */
internal suspend fun loadVideoFrames(file: File?): Pair<List<ByteArray>, Double> =
    localVideoFrames(file!!, 6, 1024)
