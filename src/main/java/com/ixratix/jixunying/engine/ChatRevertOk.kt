/*
 * Restores ch.path from a directory snapshot when one exists, else from the conversation's code
 * backup, reporting whether it succeeded.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.FileChange
import java.io.File

internal fun chatRevertOk( dirBak: File, engine: Engine, convId: String,
                               changeId: String, ch: FileChange ): Boolean {
    return if (dirBak.isDirectory) {
        runCatching { dirBak.copyRecursively(File(ch.path), overwrite = true) }.isSuccess
    } else {
        engine.codeBackup(convId).restore(changeId, File(ch.path))
    }
}
