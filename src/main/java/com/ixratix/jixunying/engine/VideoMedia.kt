/*
 * Validates a list of VideoInput against a VideoModel before video generation, returning a
 * user-facing error message or null when everything passes. check first runs the vendor-neutral
 * rules: which uses the model accepts, keeping frames and reference uses apart, at most one first
 * and one last frame, and local type checks. It then hands off on vendor to checkMinimax or
 * checkWan, passing lambdas over the inputs grouped by use for counts and summed seconds. mimeOf
 * and durationOf derive a file's type and length from its name and bytes. Every check returns at
 * the first failing rule, so rule order decides which message the user sees.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.VideoMediaUse
import com.ixratix.jixunying.model.VideoModel

/**
 * 视频生成的 **素材规则校验**——按 [VideoMediaUse] 通用形态校验数量、格式、大小、总时长，
 * 具体厂商上限委托给 [checkWan]（万相 3.0）/ [checkMinimax]。
 */
object VideoMedia {

    /**
     * 1,048,576 bytes; caps are built from it, and sizes are shown in whole MB by integer
     * division, so 20.9 MB prints as 20.
     */
    private const val MB: Long = 1024 * 1024

    // 文档素材可接受的文件扩展名
    val docExts = setOf("docx", "doc", "xlsx", "xls", "pptx", "ppt", "pdf", "txt", "md")

    /**
     * @param duration 调用方给的输出时长（秒）。仅在有视频输入时做 **总时长** 校验：
     * 有些模型要求「输入视频 + 输出视频」不超过某个上限。
     * `null` = 智能时长，跳过校验。
     */
    fun check(m: VideoModel, inputs: List<VideoInput>, duration: Int?): String? {
        // With no inputs nothing is checked, including the vendor limits.
        if (inputs.isEmpty()) return null

        // The grouping is built once and read by the count and seconds lambdas passed to the
        // vendor checks.
        val grouped = inputs.groupBy { it.use }
        val used = inputs.map { it.use }
        // Each unsupported use appears once in the message, in the order first seen.
        val notSupported = used.filter { it !in m.media }.distinctBy { it }
        if (notSupported.isNotEmpty()) {
            return "${m.id} 收不了" + notSupported.joinToString("、") { VideoMediaUse.label(it) }
        }

        // Fails when a use inside VideoMediaUse.frames is combined with any use outside it, for
        // example first_frame with reference_image.
        if (inputs.any { it.use in VideoMediaUse.frames } && inputs.any { it.use !in VideoMediaUse.frames }) {
            return "首帧 / 尾帧不能和参考图、参考视频、参考音频、文档、网页一起用（官方规定互斥）。要么只给首帧（和尾帧），要么全用参考类"
        }
        if ((grouped["first_frame"]?.size ?: 0) > 1 || (grouped["last_frame"]?.size ?: 0) > 1) {
            return "首帧、尾帧各只能 1 张"
        }

        // This format pass runs after the model and combination rules, so a wrong file type is
        // reported only when those pass.
        for (i in inputs) {
            if (i.use == "link") {
                // A link needs nothing but its url; its name and mime are never checked.
                if (i.url == null) return "网页素材要给公开网址（http / https 开头）：${i.name}"
                continue
            }
            // Only local uploads get the mime and extension check.
            if (i.url != null) continue // 已有网址的素材不做本地格式校验
            // "Clip.MP4" gives "mp4"; a name without a dot gives "", which then fails the document
            // check.
            val ext = i.name.substringAfterLast('.', "").lowercase()
            // Uses not listed here fall through with no format check.
            when (i.use) {
                "first_frame", "last_frame", "reference_image" -> {
                    if (!i.mime.startsWith("image/")) return "《${i.name}》不是图片，不能当${VideoMediaUse.label(i.use)}"
                }
                "reference_video" -> {
                    if (!i.mime.startsWith("video/")) return "《${i.name}》不是视频，不能当参考视频"
                }
                "reference_audio" -> {
                    if (!i.mime.startsWith("audio/")) return "《${i.name}》不是音频，不能当参考音频"
                }
                "file" -> {
                    // Documents are judged by extension, not by mime.
                    if (ext !in docExts) return "《${i.name}》不能当文档素材：只认 ${docExts.joinToString("、")}"
                }
            }
        }

        // Any vendor other than "minimax" gets the Wan rules. The seconds lambda counts unknown
        // durations as 0, so such inputs never push a total over its limit.
        return if (m.vendor == "minimax") {
            checkMinimax(inputs, { grouped[it]?.size ?: 0 }, { grouped[it]?.sumOf { i -> i.seconds ?: 0.0 } ?: 0.0 })
        } else {
            checkWan(inputs, { grouped[it]?.size ?: 0 }, { grouped[it]?.sumOf { i -> i.seconds ?: 0.0 } ?: 0.0 }, duration)
        }
    }

    /** 万相 3.0 的媒体规则：文档和网页合计最多 1 个。 */
    private fun checkWan(inputs: List<VideoInput>, n: (String) -> Int, secs: (String) -> Double, duration: Int?): String? {
        // A last frame alone is rejected; the generic check already capped each frame at one.
        if (n("last_frame") == 1 && n("first_frame") == 0) return "万相 3.0 不能只给尾帧：要么只给首帧，要么首帧 + 尾帧都给"
        if (n("file") + n("link") > 1) return "文档和网页只能给一个（二选一，各最多 1 个）"
        if (inputs.size > 20) return "素材太多：最多 20 个，现在 ${inputs.size} 个"
        if (n("reference_image") > 10) return "参考图最多 10 张，现在 ${n("reference_image")} 张"
        if (n("reference_video") > 5) return "参考视频最多 5 段，现在 ${n("reference_video")} 段"
        if (n("reference_audio") > 5) return "参考音频最多 5 段，现在 ${n("reference_audio")} 段"
        // Limits apply to the summed seconds per use, not to each clip.
        if (secs("reference_video") > 15.0) return "参考视频加起来最长 15 秒，现在 ${fmt(secs("reference_video"))} 秒"
        if (secs("reference_audio") > 15.0) return "参考音频加起来最长 15 秒，现在 ${fmt(secs("reference_audio"))} 秒"

        // Unlike the format pass in check, this size loop also covers inputs that carry a url;
        // file and link have no cap.
        for (i in inputs) {
            val cap = when (i.use) {
                "first_frame", "last_frame", "reference_image" -> 20 * MB
                "reference_video" -> 100 * MB
                "reference_audio" -> 15 * MB
                else -> Long.MAX_VALUE
            }
            if (i.size > cap) return "《${i.name}》太大（${i.size / MB} MB），${VideoMediaUse.label(i.use)}单个最大 ${cap / MB} MB"
        }

        // 有视频输入时：输入视频 + 输出视频（duration）最长 30 秒
        val refVideoSecs = secs("reference_video")
        // Only applies when reference video is present and a positive duration is set. Example: 12
        // s of reference video plus duration 20 is 32 s and fails; duration 18 gives exactly 30
        // and passes.
        if (duration != null && duration > 0 && refVideoSecs > 0 && refVideoSecs + duration > 30.0) {
            return "有视频输入时「输入视频 + 输出视频」最长 30 秒：输入 ${fmt(refVideoSecs)} 秒 + 要做 $duration 秒超了。duration 不填（智能时长）或者改小"
        }
        return null
    }

    /** MiniMax 的媒体规则：单个文件和请求总量都有体积上限、音视频每段 2~15 秒、格式窄。 */
    private fun checkMinimax(inputs: List<VideoInput>, n: (String) -> Int, secs: (String) -> Double): String? {
        // MiniMax count and total-seconds limits, checked before any per-file rule.
        if (inputs.size > 12) return "素材太多：MiniMax 最多 12 个，现在 ${inputs.size} 个"
        if (n("reference_image") > 9) return "参考图最多 9 张，现在 ${n("reference_image")} 张"
        if (n("reference_video") > 3) return "参考视频最多 3 段，现在 ${n("reference_video")} 段"
        if (n("reference_audio") > 3) return "参考音频最多 3 段，现在 ${n("reference_audio")} 段"
        if (secs("reference_video") > 15.0) return "参考视频加起来最长 15 秒，现在 ${fmt(secs("reference_video"))} 秒"
        if (secs("reference_audio") > 15.0) return "参考音频加起来最长 15 秒，现在 ${fmt(secs("reference_audio"))} 秒"

        for (i in inputs) {
            // Inputs with a url skip format, size and per-clip length checks, but their size still
            // counts toward the request total below.
            if (i.url != null) continue
            val ext = i.name.substringAfterLast('.', "").lowercase()
            // Every use other than reference video or audio, frames included, gets the image
            // formats and the 30 MB cap.
            val formatCap: Pair<Long, Set<String>> = when (i.use) {
                "reference_video" -> 50 * MB to setOf("mp4", "mov")
                "reference_audio" -> 15 * MB to setOf("wav", "mp3")
                else -> 30 * MB to setOf("jpg", "jpeg", "png", "webp", "heic", "heif")
            }
            val (cap, allowed) = formatCap
            // A name without an extension passes the format check.
            if (ext.isNotEmpty() && ext !in allowed) {
                return "《${i.name}》格式不对：MiniMax 的${VideoMediaUse.label(i.use)}只认 ${allowed.joinToString("、")}"
            }
            if (i.size > cap) return "《${i.name}》太大（${i.size / MB} MB），MiniMax 的${VideoMediaUse.label(i.use)}单个最大 ${cap / MB} MB"
            val seconds = i.seconds
            // The 2–15 s rule per clip applies only when the duration is known.
            if (seconds != null && i.use in setOf("reference_video", "reference_audio")
                && (seconds < 2.0 || seconds > 15.0)
            ) return "《${i.name}》${fmt(seconds)} 秒：MiniMax 的${VideoMediaUse.label(i.use)}每段要 2～15 秒"
        }
        // Raw bytes are scaled by 4/3 before the comparison; 48 MB of files counts as 64 MB and
        // fails the 60 MB cap.
        val totalRequest = inputs.sumOf { it.size } * 4 / 3
        if (totalRequest > 60 * MB) return "素材加起来太大（约 ${totalRequest / MB} MB），MiniMax 一次请求最多 64 MB，换小一点的视频或少给几个"
        return null
    }

    /**
     * 15.0 prints as "15" and 12.34 as "12.3".
     */
    fun fmt(s: Double): String = if (s % 1.0 == 0.0) s.toInt().toString() else "%.1f".format(s)

    /**
     * The type comes from the extension only; an unknown or missing extension gives
     * application/octet-stream.
     */
    fun mimeOf(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> "image/webp"
        "gif" -> "image/gif"
        "bmp" -> "image/bmp"
        "heic" -> "image/heic"
        "heif" -> "image/heif"
        "mp4", "m4v" -> "video/mp4"
        "mov" -> "video/quicktime"
        "avi" -> "video/x-msvideo"
        "mkv" -> "video/x-matroska"
        "webm" -> "video/webm"
        "mp3" -> "audio/mpeg"
        "wav" -> "audio/wav"
        "m4a", "aac" -> "audio/aac"
        "ogg" -> "audio/ogg"
        "flac" -> "audio/flac"
        "pdf" -> "application/pdf"
        "txt" -> "text/plain"
        "md" -> "text/markdown"
        "doc" -> "application/msword"
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "xls" -> "application/vnd.ms-excel"
        "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        "ppt" -> "application/vnd.ms-powerpoint"
        "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        else -> "application/octet-stream"
    }

    /**
     * The parser is chosen by extension or mime, m4a going to the MP4 parser; runCatching turns
     * any exception from truncated or malformed bytes into null.
     */
    fun durationOf(name: String, mime: String, bytes: ByteArray): Double? = runCatching {
        when {
            name.substringAfterLast('.', "").lowercase() in setOf("mp4", "mov", "m4v", "m4a")
                || mime == "video/mp4" || mime == "video/quicktime" -> mp4Duration(bytes)
            name.substringAfterLast('.', "").lowercase() == "wav" || mime == "audio/wav" -> wavDuration(bytes)
            name.substringAfterLast('.', "").lowercase() == "mp3" || mime == "audio/mpeg" -> mp3Duration(bytes)
            else -> null
        }
    }.getOrNull()

    /**
     * Big-endian; masking with 0xff keeps negative bytes from sign-extending. Bytes 00 00 03 E8
     * read as 1000.
     */
    private fun readUInt32(b: ByteArray, i: Int): Long =
        (((b[i].toLong() and 0xff) shl 24) or ((b[i + 1].toLong() and 0xff) shl 16)
            or ((b[i + 2].toLong() and 0xff) shl 8) or (b[i + 3].toLong() and 0xff))

    private fun readUInt64(b: ByteArray, i: Int): Long =
        (readUInt32(b, i) shl 32) or readUInt32(b, i + 4)

    /**
     * WAV fields are little-endian, the reverse byte order of readUInt32.
     */
    private fun readLittleEndian32(b: ByteArray, i: Int): Long =
        ((b[i].toLong() and 0xff) or ((b[i + 1].toLong() and 0xff) shl 8)
            or ((b[i + 2].toLong() and 0xff) shl 16) or ((b[i + 3].toLong() and 0xff) shl 24))

    /** 在 [start, end) 里找 box，返回它的 data 起始位置；找不到返回 null。 */
    private fun findMp4Box(bs: ByteArray, start: Int, end: Int, type: String): Int? {
        // Walks sibling boxes only; it does not descend into children.
        var i = start
        while (i + 8 <= end) {
            var size = readUInt32(bs, i)
            val boxType = String(bs, i + 4, 4, Charsets.ISO_8859_1)
            var headerSize = 8
            // Size 1 means a 64-bit size follows the type; size 0 means the box runs to end.
            if (size == 1L) {
                if (i + 16 > end) return null
                size = readUInt64(bs, i + 8)
                headerSize = 16
            } else if (size == 0L) {
                size = (end - i).toLong()
            }
            // A size below the header length would stop the walk from moving forward, so the
            // search gives up.
            if (size < headerSize) return null
            if (boxType == type) return i + headerSize
            // The size is clamped so the index stays an Int.
            i += size.coerceAtMost(Integer.MAX_VALUE.toLong()).toInt()
        }
        return null
    }

    fun mp4Duration(b: ByteArray): Double? {
        val moov = findMp4Box(b, 0, b.size, "moov") ?: return null
        // The end of moov is rebuilt from the 32-bit size stored 8 bytes before its data.
        val moovEnd = moov - 8 + readUInt32(b, moov - 8).toInt()
        // mvhd is searched only inside moov.
        val mvhd = findMp4Box(b, moov, moovEnd.coerceAtMost(b.size), "mvhd") ?: return null
        // Version 1 stores 64-bit creation and modification times, so timescale sits at +20 and
        // duration at +24; version 0 uses +12 and +16. Timescale 1000 with duration 12500 gives
        // 12.5 s.
        return if (b[mvhd] == 1.toByte()) {
            val timescale = readUInt32(b, mvhd + 20)
            val dur = readUInt64(b, mvhd + 24)
            if (timescale == 0L) null else dur.toDouble() / timescale
        } else {
            val timescale = readUInt32(b, mvhd + 12)
            val dur = readUInt32(b, mvhd + 16)
            if (timescale == 0L) null else dur.toDouble() / timescale
        }
    }

    fun wavDuration(b: ByteArray): Double? {
        // Requires the RIFF header with WAVE form type.
        if (b.size < 12 || String(b, 0, 4, Charsets.ISO_8859_1) != "RIFF"
            || String(b, 8, 4, Charsets.ISO_8859_1) != "WAVE"
        ) return null
        var i = 12
        var byteRate = 0L
        while (i + 8 <= b.size) {
            val id = String(b, i, 4, Charsets.ISO_8859_1)
            val size = readLittleEndian32(b, i + 4)
            // byteRate sits 16 bytes into the fmt chunk, after its 8-byte header, format, channel
            // count and sample rate.
            if (id == "fmt " && i + 20 <= b.size) byteRate = readLittleEndian32(b, i + 16)
            if (id == "data") {
                if (byteRate <= 0) return null
                // The data size is clipped to the bytes actually present. 352,800 bytes at 176,400
                // bytes per second gives 2.0 s.
                return minOf(size, (b.size - i - 8).toLong()).toDouble() / byteRate
            }
            // Chunks are padded to an even length, so odd sizes skip one extra byte.
            i += 8 + size.toInt() + (size.toInt() and 1)
        }
        return null
    }

    fun mp3Duration(b: ByteArray): Double? {
        var i = 0
        if (b.size > 10 && String(b, 0, 3, Charsets.ISO_8859_1) == "ID3") {
            // The ID3v2 size uses 7 bits per byte; the tag is skipped as its 10-byte header plus
            // that size.
            val sz = ((b[6].toInt() and 0x7f) shl 21) or ((b[7].toInt() and 0x7f) shl 14) or
                ((b[8].toInt() and 0x7f) shl 7) or (b[9].toInt() and 0x7f)
            i = 10 + sz
        }
        while (i + 4 <= b.size) {
            // Looks for a frame sync: 0xFF followed by a byte whose top three bits are set.
            if ((b[i].toInt() and 0xff) == 0xff && (b[i + 1].toInt() and 0xe0) == 0xe0) {
                val verBits = (b[i + 1].toInt() shr 3) and 0x03
                val rateIdx = (b[i + 2].toInt() shr 4) and 0x0f
                val layerBits = (b[i + 1].toInt() shr 1) and 0x03
                // Only Layer III frames are used; v1 holds the MPEG-1 bitrates in kbps and v2
                // those of the other versions.
                if (layerBits == 0x01 && rateIdx in 1..14) {
                    val v1 = intArrayOf(32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
                    val v2 = intArrayOf(8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
                    val kbps = if (verBits == 0x03) v1[rateIdx - 1] else v2[rateIdx - 1]
                    // Assumes constant bitrate over the rest of the file: 1,600,000 bytes at 128
                    // kbps gives 100 s.
                    return (b.size - i) * 8.0 / (kbps * 1000)
                }
            }
            // Not a usable frame header, so the scan moves on one byte.
            i++
        }
        return null
    }
}
