/*
 * Saves a file into the backup under a step id, returning save's Boolean.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.CodeBackup

import java.io.File

private suspend fun saveBackup(backup: CodeBackup, stepId: String, file: File): Boolean =
    backup.save(stepId, file)
