/*
 * Decides what happens to each command arriving from the phone before it runs. check returns a
 * Verdict holding either the command to run, possibly rewritten, or the original command plus a
 * refusal result. Rewrites mark chat and Code commands as coming from the phone, drop attachments,
 * and put back this machine's Code settings and per-conversation fields so the phone cannot change
 * them. Desktop-only actions are refused outright, and Code-writing commands are refused unless
 * the local allowPhone switch is on. knownFolder and norm match a folder the phone names against
 * folders that conversations already use.
 */
package com.ixratix.jixunying.engine.code

import com.ixratix.jixunying.model.AppState
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.CommandResult
import java.io.File
import kotlin.io.normalize

/**
 * 手机来的指令，电脑说了算。这里决定手机发来的指令能不能执行：
 * 能执行的照原样放行，或者改写后放行（标成手机发的、把手机不该改的字段换回本机的值）；
 * 被拦下的指令回一张写着原因的条。
 */
object PhoneGate {
    /** 「允许手机用 Code 栏」总闸没开时，拦下指令之后告诉手机的原因。 */
    const val OFF = "电脑上没打开「允许手机用 Code 栏」"

    /**
     * A null refusal means the caller should run command; when it is non-null, command is the
     * untouched original and refusal is a failed result carrying the reason.
     */
    class Verdict(val command: Command, val refusal: CommandResult? = null)

    /**
     * Order matters: the type-specific rewrites and refusals return first, so commands such as
     * SaveSettings or SendMessage never reach the allowPhone gate below; only commands that fall
     * through are checked as Code writes.
     */
    fun check(c: Command, s: AppState): Verdict {
        // Code 栏的设置电脑说了算：手机发来的设置里 Code 那一块一律换成本机现在的值。
        if (c is Command.SaveSettings) {
            // Because code is copied back whole, a phone that sends allowPhone = true cannot
            // switch the gate on for itself; the PC's current value is kept.
            return Verdict(c.copy(c.settings.copy(code = s.settings.code)))
        }

        // 消息、重答类的指令标成手机发的；手机发来的消息不带附件。
        if (c is Command.SendMessage) return Verdict(c.copy(attachments = emptyList(), fromPhone = true))
        if (c is Command.Regenerate) return Verdict(c.copy(fromPhone = true))
        if (c is Command.AnswerAgain) return Verdict(c.copy(fromPhone = true))
        // 总闸没开时，手机的决定照样转交，但备注抹空。
        if (c is Command.ChatDecide) return if (s.settings.code.allowPhone) Verdict(c) else Verdict(c.copy(note = ""))
        if (c is Command.ChatSetGranted) return if (s.settings.code.allowPhone) Verdict(c)
            else refuse(c, "对话里不用再问的文件夹只能在电脑上改（或者在电脑上打开「允许手机用 Code 栏」）")

        // git 只放行 repo（看一眼仓库信息），提交和上传只能在电脑上做。
        if (c is Command.CodeGit) {
            // Only the exact op "repo" gets past; any other op, including an unknown one, is
            // refused.
            if (c.op != "repo") return refuse(c, "提交和上传只能在电脑上做")
        } else {
            if (c is Command.GitHubLogin) return refuse(c, "登录 GitHub 只能在电脑上做")
            if (c is Command.ClaudeLogin) return refuse(c, "登录 Claude Code 只能在电脑上做")
            if (c is Command.ChatGptSignIn) return refuse(c, "用 ChatGPT 登录要在电脑上点（登录完跳回的是电脑）")
            if (c is Command.PlatformLogin) return refuse(c, "平台登录要在电脑上做（浏览器在电脑上）")
            if (c is Command.AccountGitHubSignIn || c is Command.AccountGitHubUnbind) return refuse(c, "电脑的账号只能在电脑上改")
            if (c is Command.AccountExport || c is Command.AccountImport) return refuse(c, "电脑的账号备份码只能在电脑上导出、导入")
            if (c is Command.RemoveDevice || c is Command.RenameDevice || c is Command.NewPairingCode
                || c is Command.WeixinSetBackup || c is Command.WeixinSetReadFiles) return refuse(c, "已配对的手机只能在电脑上管")
            if (c is Command.TermRun) return refuse(c, "终端只能在电脑上用")
            if (c is Command.McpTest) return refuse(c, "MCP 只能在电脑上配")
            if (c is Command.TestContext) return refuse(c, "测上下文要十几分钟，请在电脑上点")
            if (c is Command.CodeRewind) return refuse(c, "「回到这里」只能在电脑上做")
            // 改对话：Code 设置、授权文件夹和文件开关保持本机的值，其余照手机的改。
            if (c is Command.UpdateConversation) {
                // If this machine has no conversation with that id, the phone's version passes
                // unchanged.
                val old = s.conversation(c.conversation.id) ?: return Verdict(c)
                return Verdict(c.copy(conversation = c.conversation.copy(
                    code = old.code, grantedPaths = old.grantedPaths,
                    fileOpen = old.fileOpen, fileAuto = old.fileAuto)))
            }
        }

        // 不写东西的指令直接放行；写 Code 的指令要先看总闸。
        if (!isCodeWrite(c)) return Verdict(c)
        if (!s.settings.code.allowPhone) return refuse(c, OFF)

        when (c) {
            is Command.CodeCreate -> {
                // When a conversation already uses the same path, its local spelling is used;
                // otherwise the phone's text is only trimmed and unquoted, so "\"D:\\work\""
                // becomes D:\work.
                val folder = knownFolder(c.folder, s)
                return Verdict(c.copy(
                    folder = folder ?: c.folder.trim().removeSurrounding("\""),
                    fromPhone = true))
            }
            is Command.CodeSetMode -> return Verdict(c.copy(fromPhone = true))
            // 整次还原只许在电脑上做；手机上只能逐个文件拒绝。
            is Command.CodeRevertTask -> return refuse(c, "「撤销这次的全部改动」只能在电脑上做；手机上可以一个文件一个文件地拒绝")
            is Command.CodeSend -> return Verdict(c.copy(attachments = emptyList(), fromPhone = true))
            else -> {}
        }
        /**
         * Code-write commands not matched above, such as CodeStop or CodeDecide, pass unchanged
         * and are not marked fromPhone.
         */
        return Verdict(c)
    }

    /** 手机说的文件夹是不是某个对话里已有的？是就用电脑上写着的那个写法，否则回 null。 */
    fun knownFolder(asked: String, s: AppState): String? {
        // Blank input, or input containing NUL, gives null, so no folder can match.
        val key = norm(asked) ?: return null
        // Conversations without a Code part are skipped, and the first match in list order wins.
        return s.conversations.mapNotNull { it.code?.folder }
            .firstOrNull { norm(it).equals(key, ignoreCase = true) }
    }

    private fun norm(p: String): String? {
        val t = p.trim().removeSurrounding("\"").trim()
        if (t.isEmpty() || t.any { it == '\u0000' }) return null
        // Relative paths resolve against the working directory, . and .. segments are removed and
        // trailing separators dropped, so D:\work\.\src\ becomes D:\work\src; any exception gives
        // null.
        return runCatching { File(t).absoluteFile.normalize().path.trimEnd('\\', '/') }.getOrNull()
    }

    /** 会写东西 / 动工作间状态的 Code 指令。 */
    private fun isCodeWrite(c: Command): Boolean = c is Command.CodeCreate || c is Command.CodeSend
        || c is Command.CodeStop || c is Command.CodeDecide || c is Command.CodeSetMode
        || c is Command.CodeReview || c is Command.CodeRevertTask || c is Command.CodeSetAccess
        || c is Command.CodeSetProject || c is Command.CodeSetTeam
        || c is Command.CodeSetFlow || c is Command.CodeSetEffort

    /**
     * The result is always a failure carrying the given reason.
     */
    private fun refuse(c: Command, why: String) = Verdict(c, CommandResult(false, why))
}
