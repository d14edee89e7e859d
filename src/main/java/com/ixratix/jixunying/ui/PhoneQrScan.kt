/*
 * Opens the platform QR scanner and passes a returned value as the token to pairPhone, together
 * with the shared error and busy states. A null scan result does nothing.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** 扫码配对：扫到内容就拿去配对，取消扫码则什么也不做 */
internal suspend fun scanPhoneQr(
    platform: Platform,
    scope: CoroutineScope,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    ctl: AppController,
) {
    val token = platform.scanQr()
    if (token != null) pairPhone(scope, error, busy, ctl, token)
}
