/*
 * Finds date mentions in Chinese text and turns them into reminder sentences. `scan` runs three
 * regex passes in order: explicit lunar, bare lunar month-day, then solar. Each later pass drops
 * any match that overlaps one already found, and the result is sorted by position. `note` resolves
 * a mention to a concrete day, either in its written year or at the nearest occurrence found by
 * `nearby`, and formats it with the `Today` helpers. `relativeNotes` handles words like 明天 and
 * 下周三. `notes` merges both kinds of result, and `soon` checks whether any mention falls within a
 * window starting today.
 */
package com.ixratix.jixunying.engine

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs

/**
 * 从文本里识别提到的日期，并换算出对应的公历/农历日子。
 *
 * 写了农历/阴历/旧历的按农历算；没写历法的"正月初二"一类也按农历算，
 * 其余带"日/号"的月日按公历算。
 */
object DateMentions {

    /**
     * A day is 初X, 十X, 二十/二十X, 廿X, 三十, 卅 or one or two digits; `cnNumber` turns each form into an
     * integer.
     */
    private const val CN_DAY = "初[一二三四五六七八九十]|十[一二三四五六七八九]|二十[一二三四五六七八九]?|廿[一二三四五六七八九]|三十|卅|\\d{1,2}"
    private const val CN_MONTH = "正|腊|冬|十一|十二|十|[一二三四五六七八九]|\\d{1,2}"

    // 农历："农历三月初二" "阴历正月十五" "旧历腊月二十三"。写了历法就是农历，精确到月日。
    private val LUNAR = Regex("(?:农历|阴历|旧历)\\s*(?:(\\d{4})年)?\\s*(闰)?($CN_MONTH)月\\s*($CN_DAY)[日号]?")

    // 不写"农历"的说法：普通月份只认"初几"，正月、腊月、冬月则认任意日。
    private val BARE_LUNAR = Regex("(闰)?(十一|十二|十|[一二三四五六七八九])月(初[一二三四五六七八九十])|(正|腊|冬)月(初[一二三四五六七八九十]|十[一二三四五六七八九]?|二十[一二三四五六七八九]?|廿[一二三四五六七八九]|三十)")

    // 公历："三月十二日" "2025年3月12号"，必须带日/号。
    private val SOLAR = Regex("(?:(\\d{4})年)?(十一|十二|十|[一二三四五六七八九]|\\d{1,2})月(三十一|三十|二十[一二三四五六七八九]?|十[一二三四五六七八九]?|[一二三四五六七八九]|\\d{1,2})[日号]")

     private val DAY_WORDS = mapOf("大后天" to 3L, "后天" to 2L, "明天" to 1L, "昨天" to -1L, "前天" to -2L, "大前天" to -3L)
    private val RELATIVE_DAY = Regex("大后天|大前天|后天|明天|前天|昨天")

    // "下周三" "这周五" "下周日" "下周六"
    private val RELATIVE_WEEK = Regex("(下下|下|上|这|本)个?(周|星期|礼拜)([一二三四五六日天])")


    /**
     * When these words appear anywhere in the text, `soon` ignores a written year and looks for
     * the next yearly occurrence instead.
     */
    private val EVERY_YEAR = Regex("生日|出生|生于|纪念|结婚|忌日|周年")

    /**
     * Digits are parsed first, then 初 is stripped: "初三" gives 3, "初十" gives 10, "十五" gives 15,
     * "二十" gives 20, "廿四" gives 24 and "三十一" gives 31; any other form gives null.
     */
    private fun cnNumber(s: String): Int? {
        s.toIntOrNull()?.let { return it }
        val t = s.removePrefix("初")
        return when {
            t == "十" -> 10
            t == "卅" || t == "三十" -> 30
            t.startsWith("三十") -> 30 + "一二三四五六七八九".indexOf(t.last()) + 1
            t.startsWith("二十") -> 20 + if (t.length > 2) "一二三四五六七八九".indexOf(t.last()) + 1 else 0
            t.startsWith("廿") -> 20 + "一二三四五六七八九".indexOf(t.last()) + 1
            t.startsWith("十") -> 10 + "一二三四五六七八九".indexOf(t.last()) + 1
            t.length == 1 && "一二三四五六七八九".contains(t[0]) -> "一二三四五六七八九".indexOf(t[0]) + 1
            else -> null
        }
    }

    /**
     * 正, 腊 and 冬 map to months 1, 12 and 11; every other month name goes through `cnNumber`.
     */
    private fun lunarMonth(s: String) = when (s) { "正" -> 1; "腊" -> 12; "冬" -> 11; else -> cnNumber(s) }

    fun scan(text: String): List<Mention> {
        val found = mutableListOf<Mention>()

        // 农历：写了历法，精确按月日查。
        LUNAR.findAll(text).forEach { m ->
            val month = lunarMonth(m.groupValues[3]) ?: return@forEach
            val day = cnNumber(m.groupValues[4]) ?: return@forEach
            // Lunar months have at most 30 days, so larger values are dropped here.
            if (month !in 1..12 || day !in 1..30) return@forEach
            found += Mention(m.value, lunar = true, year = m.groupValues[1].toIntOrNull(),
                month = month, day = day, leap = m.groupValues[2].isNotEmpty(), start = m.range.first)
        }

        // 正月初二这种，按农历认领；已被认出的位置跳过。
        BARE_LUNAR.findAll(text).forEach { m ->
            if (!free(found, m.range)) return@forEach
            val g = m.groupValues
            // Only one alternative of BARE_LUNAR matches, so its groups are either 1–3 or 4–5. The
            // empty group falls back to the other one. The 正/腊/冬 branch has no 闰 group, so its
            // leap flag is always false.
            val month = lunarMonth(g[2].ifEmpty { g[4] }) ?: return@forEach
            val day = cnNumber(g[3].ifEmpty { g[5] }) ?: return@forEach
            if (month !in 1..12 || day !in 1..30) return@forEach
            found += Mention(m.value, true, null, month, day, g[1].isNotEmpty(), m.range.first)
        }

        // 公历：跳过已被农历认出的位置。
        SOLAR.findAll(text).forEach { m ->
            if (!free(found, m.range)) return@forEach
            val month = cnNumber(m.groupValues[2]) ?: return@forEach
            val day = cnNumber(m.groupValues[3]) ?: return@forEach
            // Day is capped at 31 without a per-month check; impossible dates such as 2月30日 are
            // dropped later, when `LocalDate.of` fails inside `runCatching`.
            if (month !in 1..12 || day !in 1..31) return@forEach
            found += Mention(m.value, false, m.groupValues[1].toIntOrNull(),
                month = month, day = day, leap = false, start = m.range.first)
        }
        // The three passes append out of text order, so sorting restores reading order.
        return found.sortedBy { it.start }
    }

    // 这段范围没有和已认出的日期重叠。
    private fun free(found: List<Mention>, r: IntRange) =
        found.none { it.start in r || r.first in it.start until it.start + it.raw.length }

    /**
     * `start` and `raw.length` define the claimed span; `year` is null when none was written.
     */
    class Mention(
        val raw: String,
        val lunar: Boolean,
        val year: Int?,
        val month: Int,
        val day: Int,
        val leap: Boolean,
        val start: Int,
    )

    /**
     * The year is shown only when it differs from today's year. Callers pass `!m.lunar`, so a
     * solar mention also gets its lunar text.
     */
    private fun label(d: LocalDate, today: LocalDate, lunarToo: Boolean): String = buildString {
        if (d.year != today.year) append("${d.year}年")
        append("${Today.md(d)} ${Today.weekName(d)}")
        if (lunarToo) append("，农历${Today.lunarText(d)}")
    }

    // 在前一年到后五年里找这个月日：返回今天起的下一次和今天之前的上一次。
    private fun nearby(m: Mention, today: LocalDate): Pair<LocalDate?, LocalDate?> {
        // The window runs from one year back to five years ahead, counted in lunar years for lunar
        // mentions.
        val years = if (m.lunar) Today.lunarOf(today).year - 1..Today.lunarOf(today).year + 5
                    else today.year - 1..today.year + 5
        val hit = years.map {
            if (m.lunar) Today.fromLunar(it, m.month, m.day, m.leap)
            else runCatching { LocalDate.of(it, m.month, m.day) }.getOrNull()
        }.filterNotNull().sorted()
        // `next` may be today itself, while `last` must be strictly earlier.
        val next = hit.firstOrNull { !it.isBefore(today) }
        val last = hit.lastOrNull { it.isBefore(today) }
        return next to last
    }

    /** 一句友好的提醒。没识别出有效日期就返回 null，让界面安静。 */
    fun note(m: Mention, today: LocalDate): String? {
        val said = m.raw.trim()

        if (m.year != null) {
            val d = (if (m.lunar) Today.fromLunar(m.year, m.month, m.day, m.leap)
                    else runCatching { LocalDate.of(m.year, m.month, m.day) }.getOrNull()) ?: return null
            val days = ChronoUnit.DAYS.between(today, d)
            // Beyond 400 days the result is whole years by integer division: 800 days ahead reads
            // "2 年多以后".
            val relative = if (abs(days) > 400) {
                if (days > 0) "${days / 365} 年多以后" else "${-days / 365} 年多以前"
            } else Today.relative(days)
            // A lunar mention is labelled with its solar date, prefixed "公历 ".
            return "$said 是 ${if (m.lunar) "公历 " else ""}${label(d, today, !m.lunar)}（$relative）"
        }

        // 没年份：每年都来找最近的一次。
        val (next, last) = nearby(m, today)
        // Returns null when no occurrence exists anywhere in the six-year window.
        if (next == null) return null
        val days = ChronoUnit.DAYS.between(today, next)
        if (days == 0L) return "$said 就是今天（${label(next, today, !m.lunar)}）"

        val head = "$said 下一次是 ${label(next, today, !m.lunar)}（${Today.relative(days)}）"
        val gone = last?.let { ChronoUnit.DAYS.between(it, today) }
        // Example: today is 3月20日 and the text says 3月1日. `next` is next year's 3月1日, `gone` is
        // 19, which is at most 60, so the note also says this year's date has passed.
        return if (last != null && gone != null && gone <= 60)
            head + "；今年的 ${label(last, today, !m.lunar)} 已经过了（${Today.relative(-gone)}）"
        else head
    }

    /** "下周三""明天"——换成这一天是几号、农历。 */
    fun relativeNotes(text: String, today: LocalDate): List<String> {
        val out = mutableListOf<String>()
        RELATIVE_DAY.findAll(text).forEach { m ->
            DAY_WORDS[m.value]?.let { out += addNote(m.value, today.plusDays(it)) }
        }
        RELATIVE_WEEK.findAll(text).forEach { m ->
            val week = mapOf("下下" to 2L, "下" to 1L, "上" to -1L)[m.groupValues[1]] ?: 0L
            // 天 is read as 日, giving 1 for Monday through 7 for Sunday.
            val wd = "一二三四五六日".indexOf(m.groupValues[3].replace("天", "日")) + 1
            // Steps back to this week's Monday, then moves whole weeks, then days. If today is
            // Thursday, "下周三" resolves to six days later.
            out += addNote(m.value, today.with(DayOfWeek.MONDAY).plusWeeks(week).plusDays(wd - 1L))
        }
        // A phrase repeated in the text yields identical notes, which are collapsed here.
        return out.distinct()
    }


    private fun addNote(said: String, d: LocalDate) =
        "$said 是 ${Today.md(d)} ${Today.weekName(d)}，农历${Today.lunarText(d)}"

    fun notes(text: String, today: LocalDate): List<String> =
        (scan(text).mapNotNull { note(it, today) } + relativeNotes(text, today))
            .distinct().take(4)   // 去重后最多取前 4 条。


    /**
     * 文本里提到的日子是否落在今天起的 [days] 天内；是就返回"今天"或相对说法加日期，否则返回 null。
     *
     * 只要提到了农历日期，就只看农历的那些。
     */
    fun soon(text: String, today: LocalDate, days: Long = 7): String? {
        val ms = scan(text)
        // When any lunar mention exists, solar mentions are skipped entirely.
        val yearOnly = ms.any { it.lunar }          // 有农历日期时只看农历。
        for (m in ms) {
            if (yearOnly && !m.lunar) continue

            // 写了年份的日子就按那一年算，除非文本提到生日、纪念日这类每年都有的事。
            val previous = m.year != null && !EVERY_YEAR.containsMatchIn(text)
            val d = when {
                // A written year that is already past yields nothing (a lunar year is compared with
                // today's lunar year). A date earlier than today also yields nothing.
                previous -> if ((m.year ?: 0) < (if (m.lunar) Today.lunarOf(today).year else today.year)) null else {
                    (if (m.lunar) Today.fromLunar(m.year!!, m.month, m.day, m.leap)
                     else runCatching { LocalDate.of(m.year!!, m.month, m.day) }.getOrNull())
                        ?.takeIf { !it.isBefore(today) }
                }
                else -> nearby(m, today).first
            } ?: continue
            val gap = ChronoUnit.DAYS.between(today, d)
            // The window is inclusive, so with the default of 7 days, today and the next seven
            // days all qualify. The first qualifying mention in text order wins, not the nearest
            // one.
            if (gap !in 0..days) continue
            return if (gap == 0L) "今天" else "${Today.relative(gap)}（${Today.md(d)} ${Today.weekName(d)}）"
        }
        return null
    }
}
