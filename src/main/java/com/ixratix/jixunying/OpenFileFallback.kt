package com.ixratix.jixunying

internal class OpenFileFallback(
    private val platform: MainActivityPlatform,
    private val path: String
) {
    /**
     * Returns whatever platform.openFile reports for path.
     */
    operator fun invoke(): Boolean = platform.openFile(path)
}
