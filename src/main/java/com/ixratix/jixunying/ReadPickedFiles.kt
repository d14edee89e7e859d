/*
 * Reads each picked URI through the activity in order, dropping any for which readUri returns
 * null.
 */
package com.ixratix.jixunying

import android.net.Uri
import com.ixratix.jixunying.ui.PickedFile

internal class ReadPickedFiles(
    private val uris: List<Uri>,
    private val activity: MainActivity
) {
    operator fun invoke(): List<PickedFile> = uris.mapNotNull { activity.readUri(it) }
}
