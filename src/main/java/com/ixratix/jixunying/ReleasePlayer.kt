package com.ixratix.jixunying

import android.media.MediaPlayer
import kotlin.jvm.internal.Ref

/**
 * Any release error is swallowed; an empty holder does nothing.
 */
private fun releasePlayer(mp: Ref.ObjectRef<MediaPlayer?>) = runCatching { mp.element?.release() }
