/*
 * Points the controller's focus at the current find result, if any.
 */
package com.ixratix.jixunying.ui

/** 把当前找到的那条消息设为焦点消息；没找到就什么也不做。 */
suspend fun focusFindMessage(currentFind: String?, ctl: AppController) {
    currentFind?.let { ctl.focusMessageId = it }
}
