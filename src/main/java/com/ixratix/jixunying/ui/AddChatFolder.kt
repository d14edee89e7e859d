/*
 * Asks the platform for one folder and saves it into the conversation's granted paths, unless a
 * case-insensitive match is already there.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.Conversation

/** 管理文件夹：挑一个文件夹加进会话的白名单，直接保存。 */
suspend fun addChatFolder(platform: Platform, conv: Conversation, ctl: AppController) {
    // 只能加文件夹 —— 白名单是文件夹不是单个文件。
    val picked = platform.pickFolder("加一个文件夹") ?: return
    // 不收重复的（路径比较不分大小写）。
    val have = conv.grantedPaths
    if (have.any { it.equals(picked, ignoreCase = true) }) { ctl.toast("已经加过了"); return }
    chatFoldersDialogSave(ctl, conv, have + picked)
}
