/*
 * The arguments to compareValues are swapped so that larger lastModified values come first, and
 * files reporting 0 sort last.
 */
package com.ixratix.jixunying.engine

import java.io.File
import java.util.Comparator

/** 按修改时间倒序（新改的排前面）。 */
class FilesByLastModifiedDesc : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
