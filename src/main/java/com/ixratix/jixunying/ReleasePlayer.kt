/*
 * Releases any player held in the ref and swallows any exception.
 */
package com.ixratix.jixunying

import android.media.MediaPlayer
import kotlin.jvm.internal.Ref

internal fun releasePlayer(mp: Ref.ObjectRef<MediaPlayer?>) = runCatching { mp.element?.release() }
