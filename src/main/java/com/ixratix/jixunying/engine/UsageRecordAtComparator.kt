/*
 * Orders usage records by their at value, earliest first.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.UsageRecord
import kotlin.comparisons.compareValues

/**
 * 按 UsageRecord.at 从早到晚排序。
 */
class UsageRecordAtComparator : Comparator<UsageRecord> {
    /**
     * Equal at values compare as 0, so a stable sort keeps their existing order.
     */
    override fun compare(a: UsageRecord, b: UsageRecord): Int = compareValues(a.at, b.at)
}
