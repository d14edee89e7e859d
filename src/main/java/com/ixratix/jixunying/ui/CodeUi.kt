/*
 * Holds fixed Chinese texts for the Code panel's locked and phone-local notices, and picks a
 * CodeAccess level from device and remote settings.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.CodeMode
import com.ixratix.jixunying.model.CodeSpec

object CodeUi {
    // 手机远控但电脑没开放 Code：手机只放提示
    const val LOCKED_TITLE = "现在只能看电脑上的 Code 会话"
    const val LOCKED_NOTE = "电脑上没打开「允许手机用 Code 栏」（在电脑上 设置 → Code 栏 打开），现在只能看。"

    // 手机本机模式：Code 只在桌面端可用，手机本机只放提示
    const val NO_LOCAL_TITLE = "手机本机跑不了 Code 栏"
    const val NO_LOCAL_NOTE = "Code 栏要对着一个项目文件夹读文件、改文件、跑命令，只能在电脑上跑。手机连上电脑以后（侧栏顶上切到「电脑」，电脑上 设置 → Code 栏 打开「允许手机用 Code 栏」），就能在这里遥控电脑上的 Code 栏。"
    const val REVERT_ONLY_ON_PC = "撤销全部改动要在电脑上做"

    // 按是否桌面端、是否远控、电脑是否允许手机使用，得出 Code 栏的访问级别
    fun access(isDesktop: Boolean, remoteMode: Boolean, allowPhone: Boolean): CodeAccess = when {
        // Without remote mode, allowPhone is ignored: desktop gets FULL and others get NO_LOCAL;
        // remote mode with allowPhone false gives LOCKED.
        !remoteMode -> if (isDesktop) CodeAccess.FULL else CodeAccess.NO_LOCAL
        allowPhone -> CodeAccess.PHONE
        else -> CodeAccess.LOCKED
    }

    // 选择器该列哪些模式：目前不论访问级别都列出全部模式
    fun createModesFor(access: CodeAccess): List<CodeMode> = CodeMode.entries.toList()

    /**
     * Returns the createModesFor(access) list, so every CodeMode.
     */
    fun modesFor(access: CodeAccess, spec: CodeSpec): List<CodeMode> = createModesFor(access)
}
