/*
 * Builds the home greeting as a pair: a time-of-day salutation with the user's name, and a tip
 * line from that period's list. The now function shifts the timestamp to UTC+8, derives the hour
 * and a day number, and indexes linesFor(hour) by the day number, so the tip changes only at local
 * midnight.
 */
package com.ixratix.jixunying.ui

/**
 * 首页问候语。
 *
 * 按时段招呼，用户没填称呼（或填的是「我」）就是「你」；每时段备了三句，按「日历日」固定挑一句——
 * 同一天里不变，隔天才换一句。
 */
object HomeGreeting {
  /** 时段行 + 本时段当天固定的一句台词。millis 可注入，默认取当前时间。 */
  fun now(name: String, millis: Long = nowMillis()): Pair<String, String> {
    // 按北京时间（UTC+8）定时段与日历日
    val beijing = millis + 8 * 3_600_000L
    // Example: millis 0 becomes 28,800,000, which gives hour 8 (morning) and dayIndex 0, so the
    // first morning line is chosen.
    val hour = ((beijing / 3_600_000L) % 24).toInt()
    val dayIndex = (beijing / 86_400_000L).toInt()
    val who = name.trim().takeIf { it.isNotBlank() && it != "我" } ?: "你"
    val greet = when (hour) {
      in 5..10 -> "早上好，$who"
      in 11..12 -> "中午好，$who"
      in 13..17 -> "下午好，$who"
      in 18..22 -> "晚上好，$who"
      else -> "夜深了，$who"
    }
    val lines = linesFor(hour)
    // 取模保非负，不会出现负下标
    val line = lines[((dayIndex % lines.size) + lines.size) % lines.size]
    return greet to line
  }

  // 每时段三句台词
  fun linesFor(hour: Int): List<String> = when (hour) {
    in 5..10 -> listOf(
      "早上的新闻，让 AI 先替你搜一遍、挑重点。",
      "今天要交的东西，说一句「做成 Word」，初稿就出来了。",
      "不想打字？点话筒说出来就行。",
    )
    in 11..12 -> listOf(
      "午饭时间，丢个问题进来，吃完回来看几位 AI 怎么答。",
      "想要张图？说一句「画一张……」就行。",
      "发个链接过来，网页、抖音、小红书，AI 都能帮你看。",
    )
    in 13..17 -> listOf(
      "卡住的事丢过来，几位 AI 一起帮你想办法。",
      "拿不准的事，让几位 AI 各答各的，再看谁说得对。",
      "合同、表格、PDF 发进来，AI 帮你挑出要紧的地方。",
    )
    in 18..22 -> listOf(
      "今天的事，让 AI 帮你理成明天的待办。",
      "今天想说的话说出来，要紧的事 AI 会替你记着。",
      "群里喊一声名字，就是点那位 AI 来答。",
    )
    else -> listOf(
      "睡不着？来局狼人杀，AI 陪你玩。",
      "不想看字？让 AI 把回答读给你听。",
      "明早要交的表格、文档，现在说一句，AI 帮你做好。",
    )
  }
}
