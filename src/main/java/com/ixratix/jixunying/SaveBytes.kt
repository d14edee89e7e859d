package com.ixratix.jixunying

import android.net.Uri

// True only when a stream could be opened and the bytes were written.
internal fun saveBytes(activity: MainActivity, uri: Uri, bytes: ByteArray): Boolean =
    runCatching {
        // use closes the stream; exceptions from opening, writing or closing give false.
        activity.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } != null
    }.getOrDefault(false)
