/*
 * Overwrites f with the uploaded log text, then prunes older logs by modification time.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Command
import java.io.File

/** 手机日志写入 f；dir 里以「手机-」开头的只留最新二十个。 */
internal fun saveDeviceLog(f: File, c: Command.SaveDeviceLog, dir: File) {
    f.writeText(c.text)
    // If f sits in dir with that prefix, it counts toward the twenty kept.
    dir.listFiles()
        ?.filter { it.name.startsWith("手机-") }
        ?.sortedByDescending { it.lastModified() }
        ?.drop(20)?.forEach { it.delete() }
}
