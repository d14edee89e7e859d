/*
 * Activates one guide page: it runs the page's go action and publishes the page, its callbacks and
 * its counters into the shared GuideRun and GuideTargets state, then records the page's chapter as
 * seen. For a page with a target and no dialog, it polls GuideTargets.rectOf until the rect is
 * stable or the cap runs out. Only then does it publish the target to shown and clear settling.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.delay

/**
 * 一页引导生效：先配好页面状态，然后**等目标稳定下来才点亮**。
 *
 * 轮询量测到的矩形，连续两次不变 = 落定才点亮；等待有封顶（窄屏抽屉页 1000ms，其余 800ms），
 * 到时不论是否落定都点亮。
 */
internal suspend fun guideOverlayPageSetup(
  page: Guide.Page,
  ctl: AppController,
  narrow: Boolean,
  label: String,
  pages: List<Guide.Page>,
  counter: String,
  skipLabel: String,
  goPrev: () -> Unit,
  goNext: () -> Unit,
  skip: () -> Unit,
  onClose: () -> Unit,
  settling: MutableState<Boolean>,
  index: MutableIntState,
  platform: Platform,
  shown: MutableState<String?>
) {
  settling.value = true
  page.go(ctl)
  ctl.guideDialog = page.dialog
  ctl.guideDrawer = narrow && page.drawer
  // 标记当前页是否落在对话框内
  GuideTargets.inDialog = page.dialog != null
  GuideTargets.active = page.target
  GuideRun.page = page
  GuideRun.label = label
  // Copies the index value as it is at setup, so later changes to index do not reach
  // GuideRun.index.
  GuideRun.index = index.intValue
  GuideRun.total = pages.size
  GuideRun.counter = counter
  GuideRun.skipLabel = skipLabel
  GuideRun.prev = goPrev
  GuideRun.next = goNext
  GuideRun.skip = skip
  GuideRun.close = onClose

  // 记下当前页所属章节已看过
  val chapter = Guide.chapters.firstOrNull { c -> c.pages.any { it === page } }
  if (chapter != null) platform.setPref("guide.page.${chapter.id}", "1")

  // 没目标的页不用等定位，直接显示。对话框页也按无目标处理。
  val target = page.target?.takeIf { page.dialog == null }
  if (target == null) {
    // Target is null here, so this clears shown.
    shown.value = target
    settling.value = false
    return
  }
  // 窄屏抽屉页多等一会儿；这是等待的封顶时长。
  val maxWait = if (narrow && page.drawer) 1000 else 800
  val start = nowMillis()
  var last: androidx.compose.ui.geometry.Rect? = null
  var stable = 0
  while (nowMillis() - start < maxWait) {
    val r = GuideTargets.rectOf(target)
    // A null rect resets the count. Example: the rect reads A, A, A on three polls, giving stable
    // 0, 1, 2, so the loop breaks on the third poll after two 40ms waits.
    stable = if (r != null && r == last) stable + 1 else 0
    // 连续两次量到相同矩形 = 落定了；隔 40ms 查一次
    if (stable >= 2 && r != null) break
    last = r
    delay(40)
  }
  shown.value = target
  settling.value = false
}
