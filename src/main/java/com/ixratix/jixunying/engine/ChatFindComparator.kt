package com.ixratix.jixunying.engine

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class ChatFindComparator : Comparator<File> {
    /**
     * Newest first; missing files report 0 and so sort last.
     */
    override fun compare( a: File, b: File ): Int = compareValues(b.lastModified(), a.lastModified())
}
