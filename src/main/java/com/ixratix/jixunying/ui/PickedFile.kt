/*
 * Carries a picked file's name, MIME type, bytes, optional path and pathOnly flag.
 */
package com.ixratix.jixunying.ui

class PickedFile(
    val name: String,
    val mime: String,
    val bytes: ByteArray,
    val path: String = "",
    val pathOnly: Boolean = false,
)
