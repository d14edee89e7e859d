/*
 * Builds a key-event lambda that calls sendEmptyChat on a desktop Enter or numpad Enter press
 * without Shift and returns true to consume that event. Every other event returns false, so other
 * handlers still receive it.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** 桌面新建会话：回车发送，Shift+回车不拦截。仅处理 key down。 */
internal fun HomeEmptyChatKeyHandler(
  platform: Platform,
  ctl: AppController,
  text: MutableState<String>,
  picked: MutableState<List<String>>,
  busy: MutableState<Boolean>
) = { e: KeyEvent ->
  if (
    platform.isDesktop &&
    e.type == KeyEventType.KeyDown &&
    (e.key == Key.Enter || e.key == Key.NumPadEnter) &&
    !e.isShiftPressed
  ) {
    sendEmptyChat(ctl, text, picked, busy)
    true
  } else false
}
