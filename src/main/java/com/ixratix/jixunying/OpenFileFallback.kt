package com.ixratix.jixunying

internal class PlatformOpenBytesOpenFileLambda(
    private val platform: MainActivityPlatform,
    private val it: String
) {
    /**
     * Returns whatever platform.openFile reports for the string it.
     */
    operator fun invoke(): Boolean = platform.openFile(it)
}
