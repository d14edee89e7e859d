package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.CodeBackup
import com.ixratix.jixunying.model.FileChange

import java.io.File

/** 从备份把 f 恢复到这次改动之前。 */
internal fun CodeAgent.revertTaskRestore(backup: CodeBackup, c: FileChange, f: File): Boolean = backup.restore(c.id, f)
