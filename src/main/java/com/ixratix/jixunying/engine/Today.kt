package com.ixratix.jixunying.engine

import android.icu.util.ChineseCalendar
import android.icu.util.TimeZone
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/** 今天是几号、星期几、农历哪天；公历和农历互换。 */
object Today {
    /** 农历日子：[year] 按公历年份记（正月初一所在的那一年）。 */
    class Lunar(val year: Int, val month: Int, val day: Int, val leap: Boolean)

    private const val EPOCH = 2637  // 农历纪年（ChineseCalendar 的 EXTENDED_YEAR）与公历年份之差
    private val MONTHS = listOf("正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊")
    private val DIGITS = "一二三四五六七八九十"

    fun date(): LocalDate = LocalDate.now()

    fun md(d: LocalDate): String = "${d.monthValue}月${d.dayOfMonth}日"

    fun weekName(d: LocalDate): String = "星期" + "一二三四五六日"[d.dayOfWeek.value - 1]

    /** 例："2026年12月16日 星期三，农历冬月初七"。 */
    fun describe(d: LocalDate): String = "${d.year}年${md(d)} ${weekName(d)}，农历${lunarText(d)}"

    /** 0 → 今天，1 → 明天，-2 → 前天，其余 "N 天后 / N 天前"。 */
    fun relative(days: Long): String = when (days) {
        0L -> "今天"; 1L -> "明天"; 2L -> "后天"; -1L -> "昨天"; -2L -> "前天"
        else -> if (days > 0) "$days 天后" else "${-days} 天前"
    }

    private fun cal() = ChineseCalendar(TimeZone.GMT_ZONE)

    fun lunarOf(d: LocalDate): Lunar {
        val c = cal()
        c.timeInMillis = d.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
        return Lunar(c.get(ChineseCalendar.EXTENDED_YEAR) - EPOCH, c.get(ChineseCalendar.MONTH) + 1,
            c.get(ChineseCalendar.DAY_OF_MONTH), c.get(ChineseCalendar.IS_LEAP_MONTH) == 1)
    }

    /** 例："冬月初七"、"闰六月十五"。 */
    fun lunarText(d: LocalDate): String {
        val l = lunarOf(d)
        val day = when {
            l.day <= 10 -> "初" + DIGITS[l.day - 1]
            l.day < 20 -> "十" + DIGITS[l.day - 11]
            l.day == 20 -> "二十"
            l.day < 30 -> "廿" + DIGITS[l.day - 21]
            else -> "三十"
        }
        return (if (l.leap) "闰" else "") + MONTHS[l.month - 1] + "月" + day
    }

    /** 农历某年某月某日对应的公历日子；这一年没有这一天（如没有这个闰月、小月三十）为 null。 */
    fun fromLunar(year: Int, month: Int, day: Int, leap: Boolean): LocalDate? {
        if (month !in 1..12 || day !in 1..30) return null
        val c = cal()
        c.clear()
        c.set(ChineseCalendar.EXTENDED_YEAR, year + EPOCH)
        c.set(ChineseCalendar.MONTH, month - 1)
        c.set(ChineseCalendar.IS_LEAP_MONTH, if (leap) 1 else 0)
        c.set(ChineseCalendar.DAY_OF_MONTH, day)
        val d = Instant.ofEpochMilli(c.timeInMillis).atZone(ZoneOffset.UTC).toLocalDate()
        // 换算回来不是同一天，说明这一天不存在（日历把它顺延到了别处）
        val back = lunarOf(d)
        return d.takeIf { back.year == year && back.month == month && back.day == day && back.leap == leap }
    }
}
