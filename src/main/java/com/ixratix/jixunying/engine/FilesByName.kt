/*
 * Compares only the name, case-sensitively, so files with the same name in different folders
 * compare equal.
 */
package com.ixratix.jixunying.engine

import java.io.File
import java.util.Comparator

/** 按文件名排序。 */
class FilesByName : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
