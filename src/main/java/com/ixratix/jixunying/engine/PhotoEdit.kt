package com.ixratix.jixunying.engine

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * 改图：在像素上按步骤来（裁剪、缩放、旋转、翻转、调亮度对比度、去底色、抠掉某种颜色、贴上另一张图、交给 AI 重画）。
 * 每步是一个 JSON 对象，op 说做什么，其余字段是参数。
 */
object PhotoEdit {
    /** 给用户看的错：哪一步、为什么做不了。 */
    class Problem(message: String) : Exception(message)

    /** 交给 AI 重画的请求：当前的图和要怎么改。 */
    class Redraw(val image: Pixels, val prompt: String)

    class Outcome(val out: Pixels, val notes: List<String>)

    /** 前后对比：尺寸变化和变了的像素占比（尺寸变了时不比像素）。 */
    class Diff(val before: Pixels, val after: Pixels, val changed: Double) {
        val text: String
            get() = if (before.w != after.w || before.h != after.h) "尺寸 ${before.w}×${before.h} → ${after.w}×${after.h}"
            else "尺寸不变 ${after.w}×${after.h}，约 ${(changed * 100).roundToInt()}% 的像素变了"
    }

    fun load(bytes: ByteArray): Pixels? = runCatching {
        val b = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val a = IntArray(b.width * b.height)
        b.getPixels(a, 0, b.width, 0, 0, b.width, b.height)
        Pixels(b.width, b.height, a)
    }.getOrNull()

    /** 不带 AI 重画的整串步骤（同步调用）。 */
    fun run(src: Pixels, steps: List<JsonObject>, other: (String) -> Pixels?): Outcome =
        runBlocking { photoEditRun(src, steps, other) }

    suspend fun runAll(
        src: Pixels, steps: List<JsonObject>, other: (String) -> Pixels?,
        redraw: (suspend (Redraw) -> Pixels)?,
    ): Outcome {
        var p = src.copy()
        val notes = ArrayList<String>()
        steps.forEachIndexed { i, s ->
            fun num(k: String): Double? = s[k]?.jsonPrimitive?.doubleOrNull
            fun str(k: String): String? = s[k]?.jsonPrimitive?.content
            fun need(k: String): Double = num(k) ?: throw Problem("第 ${i + 1} 步（${str("op")}）少了参数 $k")
            val op = str("op") ?: throw Problem("第 ${i + 1} 步没写 op")
            p = when (op) {
                "crop" -> crop(p, need("x").toInt(), need("y").toInt(), need("w").toInt(), need("h").toInt())
                "resize" -> {
                    val w = num("w")?.toInt(); val h = num("h")?.toInt()
                    if (w == null && h == null) throw Problem("第 ${i + 1} 步（resize）w、h 至少给一个")
                    resize(p, w ?: (p.w * h!! / p.h.toDouble()).roundToInt(), h ?: (p.h * w!! / p.w.toDouble()).roundToInt())
                }
                "rotate" -> rotate(p, need("deg").toInt())
                "flip" -> flip(p, str("dir") != "v")
                "light" -> light(p, num("brightness") ?: 0.0, num("contrast") ?: 1.0)
                "gray" -> map(p) { c -> val y = (r(c) * 299 + g(c) * 587 + b(c) * 114) / 1000; argb(a(c), y, y, y) }
                "erase_flat" -> eraseFlat(p, num("tol")?.toInt())
                "erase_color" -> eraseColor(p, str("color")?.let(::parseColor), num("tol")?.toInt() ?: 40)
                "paste" -> {
                    val name = str("file") ?: throw Problem("第 ${i + 1} 步（paste）没写 file")
                    val o = other(name) ?: throw Problem("第 ${i + 1} 步找不到图《$name》")
                    val w = num("w")?.toInt() ?: o.w
                    paste(p, if (w == o.w) o else resize(o, w, (o.h * w / o.w.toDouble()).roundToInt().coerceAtLeast(1)),
                        num("x")?.toInt() ?: 0, num("y")?.toInt() ?: 0)
                }
                "redraw" -> {
                    val f = redraw ?: throw Problem("这里不能让 AI 重画")
                    f(Redraw(p, str("prompt") ?: throw Problem("第 ${i + 1} 步（redraw）没写 prompt")))
                }
                else -> throw Problem("第 ${i + 1} 步：不认识的操作 $op")
            }
            notes += "$op → ${p.w}×${p.h}"
        }
        return Outcome(p, notes)
    }

    fun diff(a: Pixels, b: Pixels): Diff {
        if (a.w != b.w || a.h != b.h) return Diff(a, b, 1.0)
        val n = a.argb.indices.count { dist(a.argb[it], b.argb[it]) > 16 }
        return Diff(a, b, if (a.argb.isEmpty()) 0.0 else n.toDouble() / a.argb.size)
    }

    /** 两个颜色的距离：RGB 各通道差的最大值，透明度差也算。 */
    fun dist(x: Int, y: Int): Int =
        maxOf(abs(r(x) - r(y)), abs(g(x) - g(y)), abs(b(x) - b(y)), abs(a(x) - a(y)))

    private fun a(c: Int) = c ushr 24
    private fun r(c: Int) = (c shr 16) and 0xff
    private fun g(c: Int) = (c shr 8) and 0xff
    private fun b(c: Int) = c and 0xff
    private fun argb(a: Int, r: Int, g: Int, b: Int) =
        (a.coerceIn(0, 255) shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

    private fun parseColor(s: String): Int {
        val h = s.removePrefix("#")
        val v = h.toLongOrNull(16) ?: throw Problem("颜色写法不对：$s（要 #RRGGBB）")
        return if (h.length <= 6) (0xff000000 or v).toInt() else v.toInt()
    }

    private fun map(p: Pixels, f: (Int) -> Int) = Pixels(p.w, p.h, IntArray(p.argb.size) { f(p.argb[it]) })

    private fun crop(p: Pixels, x: Int, y: Int, w: Int, h: Int): Pixels {
        val x0 = x.coerceIn(0, p.w - 1); val y0 = y.coerceIn(0, p.h - 1)
        val cw = w.coerceIn(1, p.w - x0); val ch = h.coerceIn(1, p.h - y0)
        return Pixels(cw, ch, IntArray(cw * ch) { p.argb[(y0 + it / cw) * p.w + x0 + it % cw] })
    }

    /** 双线性缩放。 */
    private fun resize(p: Pixels, w: Int, h: Int): Pixels {
        if (w !in 1..8192 || h !in 1..8192) throw Problem("尺寸不合适：${w}×$h")
        val out = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            val fx = ((x + 0.5) * p.w / w - 0.5).coerceIn(0.0, p.w - 1.0)
            val fy = ((y + 0.5) * p.h / h - 0.5).coerceIn(0.0, p.h - 1.0)
            val x0 = fx.toInt(); val y0 = fy.toInt()
            val x1 = minOf(x0 + 1, p.w - 1); val y1 = minOf(y0 + 1, p.h - 1)
            val tx = fx - x0; val ty = fy - y0
            fun mix(sh: Int): Int {
                fun ch(c: Int) = (c ushr sh) and 0xff
                val top = ch(p.argb[y0 * p.w + x0]) * (1 - tx) + ch(p.argb[y0 * p.w + x1]) * tx
                val bot = ch(p.argb[y1 * p.w + x0]) * (1 - tx) + ch(p.argb[y1 * p.w + x1]) * tx
                return (top * (1 - ty) + bot * ty).roundToInt()
            }
            out[y * w + x] = argb(mix(24), mix(16), mix(8), mix(0))
        }
        return Pixels(w, h, out)
    }

    private fun rotate(p: Pixels, deg: Int): Pixels = when (((deg % 360) + 360) % 360) {
        0 -> p
        90 -> Pixels(p.h, p.w, IntArray(p.argb.size) { val x = it % p.h; val y = it / p.h; p.argb[(p.h - 1 - x) * p.w + y] })
        180 -> Pixels(p.w, p.h, IntArray(p.argb.size) { p.argb[p.argb.size - 1 - it] })
        270 -> Pixels(p.h, p.w, IntArray(p.argb.size) { val x = it % p.h; val y = it / p.h; p.argb[x * p.w + (p.w - 1 - y)] })
        else -> throw Problem("只能转 90 度的整数倍，给的是 $deg")
    }

    private fun flip(p: Pixels, horizontal: Boolean) = Pixels(p.w, p.h, IntArray(p.argb.size) {
        val x = it % p.w; val y = it / p.w
        if (horizontal) p.argb[y * p.w + (p.w - 1 - x)] else p.argb[(p.h - 1 - y) * p.w + x]
    })

    /** brightness 加到每个通道上（-255..255），contrast 以 128 为中心放大。 */
    private fun light(p: Pixels, brightness: Double, contrast: Double) = map(p) { c ->
        fun f(v: Int) = ((v - 128) * contrast + 128 + brightness).roundToInt()
        argb(a(c), f(r(c)), f(g(c)), f(b(c)))
    }

    /**
     * 去掉纯色底：底色取四边最多的颜色，从四边起把和底色相近、连成一片的像素变透明。
     * 不给 tol 时自己估：四边像素按离底色远近排，取第 10% 远的那个距离（夹在 8..60）。
     */
    private fun eraseFlat(p: Pixels, tol: Int?): Pixels {
        val edge = ArrayList<Int>()
        for (x in 0 until p.w) { edge += p.argb[x]; edge += p.argb[(p.h - 1) * p.w + x] }
        for (y in 0 until p.h) { edge += p.argb[y * p.w]; edge += p.argb[y * p.w + p.w - 1] }
        val bg = edge.groupingBy { it }.eachCount().maxByOrNull { it.value }!!.key
        val t = tol ?: edge.sortedWith(BgDistanceDescending(bg)).let { dist(it[it.size / 10], bg) }.coerceIn(8, 60)
        val out = p.argb.copyOf()
        val seen = BooleanArray(out.size)
        val stack = ArrayDeque<Int>()
        for (i in out.indices) if (i % p.w == 0 || i % p.w == p.w - 1 || i / p.w == 0 || i / p.w == p.h - 1) stack.add(i)
        while (stack.isNotEmpty()) {
            val i = stack.removeLast()
            if (seen[i] || dist(p.argb[i], bg) > t) continue
            seen[i] = true
            out[i] = 0
            val x = i % p.w
            if (x > 0) stack.add(i - 1)
            if (x < p.w - 1) stack.add(i + 1)
            if (i >= p.w) stack.add(i - p.w)
            if (i + p.w < out.size) stack.add(i + p.w)
        }
        return Pixels(p.w, p.h, out)
    }

    /** 抠掉某种颜色（不给就抠最多的那种颜色），不管连不连着。 */
    private fun eraseColor(p: Pixels, color: Int?, tol: Int): Pixels {
        val c = color ?: p.argb.toList().groupingBy { it }.eachCount().entries.maxByOrNull { it.value }!!.key
        return map(p) { if (dist(it, c) <= tol) 0 else it }
    }

    /** 按透明度把 [o] 叠到 (x, y)。 */
    private fun paste(p: Pixels, o: Pixels, x: Int, y: Int): Pixels {
        val out = p.argb.copyOf()
        for (oy in 0 until o.h) for (ox in 0 until o.w) {
            val tx = x + ox; val ty = y + oy
            if (tx !in 0 until p.w || ty !in 0 until p.h) continue
            val s = o.argb[oy * o.w + ox]; val d = out[ty * p.w + tx]
            val al = a(s) / 255.0
            fun m(f: (Int) -> Int) = (f(s) * al + f(d) * (1 - al)).roundToInt()
            out[ty * p.w + tx] = argb(maxOf(a(s), a(d)), m(::r), m(::g), m(::b))
        }
        return Pixels(p.w, p.h, out)
    }
}

/** 编码成图片字节：不给质量时出 PNG（保留透明），给了出该质量的 JPEG。 */
fun encodePixels(p: Pixels, quality: Int = -1): ByteArray {
    val bmp = Bitmap.createBitmap(p.argb, p.w, p.h, Bitmap.Config.ARGB_8888)
    return ByteArrayOutputStream().also {
        if (quality < 0) bmp.compress(Bitmap.CompressFormat.PNG, 100, it) else bmp.compress(Bitmap.CompressFormat.JPEG, quality, it)
    }.toByteArray()
}
