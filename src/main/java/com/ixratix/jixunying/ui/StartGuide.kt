/*
 * Picks the startup guide: a debug fragment after '#' can force a guide and starting node, while a
 * normal launch waits 1.5 seconds and asks Guide.due using the seen-version pref.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.client.Backend
import kotlinx.coroutines.delay

/**
 * 启动时决定引导页：debug harness 优先（可直接打开指定引导及节点），否则等 1.5 秒后按版本判断是否打开。
 */
internal suspend fun startGuide(debugStart: String?, ctl: AppController, plat: Platform, backend: Backend) {
    val frag = debugStart?.substringAfter('#', "") ?: ""
    if (frag.startsWith("guide") || frag.startsWith("whatsnew")) {
        // debug 直开：guide[-<path>][:idx]，path 为 "adv" → 进阶，其他非空 path → 该渠道，空 → 总览；idx=从第几个节点开始
        ctl.guideStart = frag.substringAfter(':', "0").toIntOrNull() ?: 0
        val path = frag.substringBefore(':').removePrefix("guide").removePrefix("-")
        // whatsnew 预览"新功能"页
        ctl.guide = when {
            frag.startsWith("whatsnew") -> "new"
            path == "adv" -> "adv"
            path.isNotEmpty() -> "ch:$path"
            else -> "tour"
        }
    } else if (debugStart == null) {
        // 正常启动：由 Guide.due 按已看过的版本决定是否弹引导
        delay(1500)
        val due = Guide.due(plat.getPref("guide.seen.v2"), backend.store.state.value)
        if (due != null) ctl.guide = due
        else if (plat.getPref("guide.seen.v2") == null) plat.setPref("guide.seen.v2", Guide.versionKey()) // 不需要引导且还没有版本记录时，记下当前版本
    }
}
