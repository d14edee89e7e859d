/*
 * Counts regular files at any depth under dir, excluding directories.
 */
package com.ixratix.jixunying.engine

import java.io.File

internal fun chatDeleteCount( dir: File ): Int {
    return dir.walkTopDown().count { it.isFile }
}
