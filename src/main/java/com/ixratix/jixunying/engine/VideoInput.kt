/*
 * Holds one video's metadata plus either its bytes or a URL.
 */
package com.ixratix.jixunying.engine

class VideoInput(
    val use: String,
    val name: String,
    val mime: String,
    val bytes: ByteArray? = null,
    val url: String? = null,
    val seconds: Double? = null,
) {
    /**
     * Zero when bytes are absent.
     */
    val size: Long get() = bytes?.size?.toLong() ?: 0L
}
