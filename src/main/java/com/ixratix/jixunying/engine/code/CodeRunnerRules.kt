/*
 * Holds two pure functions: allowedEnv filters environment variable names for child processes, and
 * clip bounds output length while reporting what was cut.
 */
package com.ixratix.jixunying.engine.code

/**
 * 纯规则对象（无状态）：环境变量白名单与输出截断策略。
 */
object CodeRunnerRules {
    /**
     * 允许传给子进程的环境变量白名单。
     */
    private val ALLOWED = setOf(
        "SYSTEMROOT", "SYSTEMDRIVE", "WINDIR",
        "COMSPEC", "PATH", "PATHEXT", "TEMP", "TMP", "USERPROFILE", "USERNAME", "USERDOMAIN", "HOMEDRIVE",
        "HOMEPATH", "APPDATA", "LOCALAPPDATA", "PROGRAMDATA", "PROGRAMFILES", "PROGRAMFILES(X86)", "PROGRAMW6432",
        "COMMONPROGRAMFILES", "COMMONPROGRAMFILES(X86)", "NUMBER_OF_PROCESSORS", "PROCESSOR_ARCHITECTURE", "OS",
        "COMPUTERNAME", "PSMODULEPATH", "LANG",
        // 项目构建 / 工具链寻址用的 home 路径
        "JAVA_HOME", "GRADLE_USER_HOME", "ANDROID_HOME", "ANDROID_SDK_ROOT", "GOPATH", "CARGO_HOME",
        "RUSTUP_HOME", "NODE_PATH", "NVM_HOME", "NVM_SYMLINK",
        "PYTHONHOME", "VIRTUAL_ENV", "HOME",
    )
    private val SECRET = Regex("KEY|TOKEN|SECRET|PASSWORD|PASSWD|CREDENTIAL", RegexOption.IGNORE_CASE)

    /**
     * Both checks must pass. The name must be on the list case-insensitively, and it must contain
     * none of the secret words.
     */
    fun allowedEnv(name: String): Boolean = name.uppercase() in ALLOWED && !SECRET.containsMatchIn(name)

    /**
     * 把输出限制在 [max] 字符内：超长时保留头 2/3、尾 1/3，中间写明省略了多少。
     * [droppedBytes] = 捕获时就没收下的字节数，大于 0 时也要在文本里注明。
     * 返回（文本, 是否有截断）。
     */
    fun clip(s: String, max: Int, droppedBytes: Long = 0L): Pair<String, Boolean> {
        if (s.length <= max && droppedBytes == 0L) return s to false
        if (s.length <= max) {
            // 字符数没超，但还有字节没收到，要注明
            return "$s\n……（后面还有约 $droppedBytes 字节没收）" to true
        }
        // Integer division means max 10 gives head 6 and tail 4. With max 30000 and a 50000-char
        // output, 20000 head and 10000 tail chars are kept and 20000 are reported as dropped.
        val head = max * 2 / 3
        val tail = max - head
        val droppedChars = s.length - head - tail
        val droppedTag = if (droppedBytes > 0) "，另有约 $droppedBytes 字节没收" else ""
        // The inserted marker is extra text, so the result can be slightly longer than max.
        return (s.take(head) + "\n……（中间省略 $droppedChars 字$droppedTag）……\n" + s.takeLast(tail)) to true
    }
}
