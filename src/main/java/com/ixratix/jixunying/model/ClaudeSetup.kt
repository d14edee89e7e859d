/*
 * Constant guidance text for setting up Claude Code; STEPS fills in INSTALL_CMD through a string
 * template, so changing the command also changes step 2.
 */
package com.ixratix.jixunying.model

/** Claude Code 的安装/登录指引。 */
object ClaudeSetup {
    /** PowerShell 里的一行安装命令。 */
    const val INSTALL_CMD = "irm https://claude.ai/install.ps1 | iex"
    /**
     * Raw string: line breaks are kept as written.
     */
    const val STEPS = """这台电脑还没装好 Claude Code，照这四步来：
1. 先确认账号：要 Claude 的付费账号（Pro、Max 这些），免费账号用不了 Claude Code。
2. 安装：打开 PowerShell（开始菜单里搜 PowerShell），粘贴这一行回车，不用管理员：$INSTALL_CMD
3. 登录：设置 → Code 栏 → Claude Code 点「打开 Claude Code 登录」，在弹出的窗口里跟着浏览器提示登录。
4. 同一个地方点「重新检查」，显示已登录就能用了。装在别的地方的，在那里填 claude.exe 的位置。"""
    const val DOCS = "https://code.claude.com/docs/en/setup"
}
