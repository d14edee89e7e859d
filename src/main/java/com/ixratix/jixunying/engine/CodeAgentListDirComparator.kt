package com.ixratix.jixunying.engine

import java.io.File

/** 按名排序。 */
internal class CodeAgentListDirComparator : Comparator<File> {
    /**
     * Plain case-sensitive String order, so uppercase names sort before lowercase.
     */
    override fun compare(o1: File, o2: File): Int = compareValues(o1.name, o2.name)
}
