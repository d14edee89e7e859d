/*
 * Backs up a file or whole directory tree before deleting it, returning the caught error or null
 * on success.
 */
package com.ixratix.jixunying.engine

import java.io.File

internal fun chatDeleteErr( isDir: Boolean, engine: Engine, convId: String, stepId: String, f: File ): Throwable? {
    return runCatching {
        if (isDir) {
            // 整树备份成目录快照，删了也能原样拿回来
            val dirBak = File(File(File(engine.storage.root, "code"), convId), "$stepId.dir")
            f.copyRecursively(dirBak, overwrite = true)
            // The copy runs first, so if it throws, nothing is deleted; a failed recursive delete
            // may still leave some files removed.
            if (!f.deleteRecursively()) error("有的文件删不掉（可能被别的程序占着）")
        } else {
            engine.codeBackup(convId).save(stepId, f)
            if (!f.delete()) error("删不掉（可能被别的程序占着）")
        }
    }.exceptionOrNull()
}
