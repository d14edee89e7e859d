/*
 * Loops until cancelled, waiting 15 seconds before each update of now with nowMillis.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** 每 15 秒把当前时刻刷新一次 */
internal suspend fun tickNowEvery15Seconds(now: MutableState<Long>) {
    while (true) {
        delay(15_000)
        now.value = nowMillis()
    }
}
