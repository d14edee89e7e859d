/*
 * Asks bring, up to three times with a delay before each try, to scroll the target into view and
 * ignores failures; it returns at once when on is false.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.delay

/**
 * 把目标拉进可视区：共试三轮，首轮前等 30ms，其余每轮前等 150ms。
 * 量到宽度时按量测尺寸上下各留 margin；量不到则让整个目标进入可视区。
 */
internal suspend fun scrollTargetIntoView(
  on: Boolean,
  bring: BringIntoViewRequester,
  measured: FloatArray,
  margin: Float
) {
  if (!on) return
  for (i in 0 until 3) {
    delay(if (i == 0) 30 else 150)
    try {
      // Reads measured[0] as the width and measured[1] as the height; for example, 200 by 50 with
      // margin 16 requests Rect(0, -16, 200, 66).
      val r = if (measured[0] > 0f) Rect(0f, -margin, measured[0], measured[1] + margin) else null
      bring.bringIntoView(r)
    } catch (_: Throwable) { /* 失败忽略，下一轮再试 */ }
  }
}
