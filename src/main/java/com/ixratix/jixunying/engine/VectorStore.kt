/*
 * Keeps vectors for each kind on disk as a JSON manifest plus a binary slot of little-endian
 * float32 values, caches the decoded data in memory, and ranks entries by brute-force cosine
 * similarity. The write method lays down a new slot, swaps in a manifest that points at it,
 * deletes the other slots, then replaces the cache. Reads load from disk once per kind. The cache
 * and file changes in data, reset and write run under a single lock, while search and index work
 * on the snapshot that data returns.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.appJson
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.math.sqrt

/**
 * 一份并排文件：<kind>.json = VecIndex（JSON 清单+模型声明），<kind>-<时间戳>-<序号>.bin = 小端 float32 向量串。
 *
 * 写入顺序：
 *  1) 先把新槽 .bin 写到 .tmp 再原子改名；
 *  2) 再原子替换 .json 清单，清单的 bin 字段指着新槽；
 *  3) 清单落地后删掉其余旧槽和残留的 .bin.tmp。
 *
 * 旧格式（每个 kind 单个 <kind>.bin，清单 bin 字段为空）读取时照常使用。
 *
 * 数据读入后缓存在内存里（data(kind) 首次读盘）；写入成功后替换缓存。
 */
class VectorStore(private val dir: File) {

    private val lock = Any()
    private val loaded = HashMap<String, VecData>()
    /**
     * Appended to slot names so two writes in the same millisecond still get distinct file names.
     * It is only incremented while the lock is held.
     */
    private var seq = 0L

    private fun jsonFile(kind: String) = File(dir, "$kind.json")
    private fun legacyBin(kind: String) = File(dir, "$kind.bin")
    private fun allBins(kind: String): List<File> =
        dir.listFiles { f -> f.name == "$kind.bin" || (f.name.startsWith("$kind-") && f.name.endsWith(".bin")) }?.toList() ?: emptyList()

    /** 内存里的当前完整数据（首次读盘）。 */
    fun data(kind: String): VecData = synchronized(lock) {
        // Loading inside getOrPut under the lock means concurrent first reads of one kind hit the
        // disk only once.
        loaded.getOrPut(kind) { load(kind) }
    }

    /** 清单视图。 */
    fun index(kind: String): VecIndex {
        val d = data(kind)
        return VecIndex(platform = d.platform, model = d.model, dim = d.dim, builtAt = d.builtAt, entries = d.entries)
    }

    /** 删掉该 kind 的索引文件与缓存。 */
    fun reset(kind: String) {
        // The cache entry is dropped along with the files, so the next data call reloads and finds
        // an empty index.
        synchronized(lock) {
            loaded.remove(kind)
            jsonFile(kind).delete()
            allBins(kind).forEach { it.delete() }
        }
    }

    /** 原子替换整份索引。失败原样抛给调用方处理。 */
    fun write(kind: String, platform: String, model: String, dim: Int, entries: List<VecEntry>, vectors: List<FloatArray>, at: Long) {
        check(entries.isEmpty() || entries.size == vectors.size) { "向量清单和向量条数对不上：${entries.size} / ${vectors.size}" }
        // Every vector must hold exactly dim floats, because load slices the flat slot back into
        // vectors by dim.
        vectors.forEachIndexed { i, v -> check(v.size == dim) { "第 ${i + 1} 条向量是 ${v.size} 维，其余是 $dim 维" } }
        synchronized(lock) {
            dir.mkdirs()
            // 先把带时间戳的新槽写完并原子落地。
            val buf = ByteBuffer.allocate(vectors.size * dim * 4).order(ByteOrder.LITTLE_ENDIAN)
            // The buffer holds vectors.size * dim * 4 bytes. For example, 3 vectors of dim 2 take
            // 24 bytes.
            vectors.forEach { v -> v.forEach { buf.putFloat(it) } }
            val newBinName = "$kind-${System.currentTimeMillis()}-${seq++}.bin"
            // The slot is written under a .tmp name and then moved, so the final name appears only
            // after all of its bytes are written.
            File(dir, "$newBinName.tmp").apply { writeBytes(buf.array()) }
                .toPath().let { Files.move(it, File(dir, newBinName).toPath(), StandardCopyOption.REPLACE_EXISTING) }
            // 再原子替换清单，清单指向新槽。
            val index = VecIndex(platform, model, dim, at, entries, bin = newBinName)
            File(dir, "$kind.json.tmp").apply { writeText(appJson.encodeToString(VecIndex.serializer(), index)) }
                .toPath().let { Files.move(it, jsonFile(kind).toPath(), StandardCopyOption.REPLACE_EXISTING) }
            // 清单已落地，再删掉其余旧槽和残留的 .bin.tmp。
            allBins(kind).filter { it.name != newBinName }.forEach { it.delete() }
            // Removes .bin.tmp files left behind by earlier writes that were interrupted.
            dir.listFiles { f -> f.name.startsWith("$kind-") && f.name.endsWith(".bin.tmp") }?.forEach { it.delete() }
            // Copies the lists and arrays so that later changes the caller makes to its own arrays
            // cannot alter the cache.
            loaded[kind] = VecData(entries.toList(), vectors.map { it.copyOf() }, platform, model, dim, at)
        }
    }

    /** 全量暴力余弦，按得分降序取前 top 条。 */
    fun search(kind: String, query: FloatArray, top: Int): List<VecHit> {
        val d = data(kind)
        // An empty index or a query of the wrong dimension gives no hits instead of an error.
        if (d.entries.isEmpty() || query.size != d.dim) return emptyList()
        // All-zero vectors get a null score and are dropped. take throws if top is negative.
        return d.entries.indices.mapNotNull { i -> cosine(query, d.vectors[i])?.let { VecHit(d.entries[i], it) } }
            .sortedByDescending { it.score }
            .take(top)
    }

    /**
     * Loops over the indices of a, so b must be at least as long. For a=(1,0) and b=(1,1): dot=1,
     * na=1, nb=2, giving 1/√2 ≈ 0.707.
     */
    private fun cosine(a: FloatArray, b: FloatArray): Double? {
        var dot = 0.0; var na = 0.0; var nb = 0.0
        for (i in a.indices) {
            val x = a[i].toDouble(); val y = b[i].toDouble()
            dot += x * y; na += x * x; nb += y * y
        }
        return if (na <= 0.0 || nb <= 0.0) null else dot / (sqrt(na) * sqrt(nb))
    }

    private fun load(kind: String): VecData {
        val jf = jsonFile(kind)
        val idx = runCatching { appJson.decodeFromString(VecIndex.serializer(), jf.readText()) }.getOrNull()
        // A missing or unparsable manifest, or a dim that is not positive, yields empty data with
        // dim 0.
        if (idx == null || idx.dim <= 0) return VecData(emptyList(), emptyList(), "", "", 0, 0L)
        // A blank bin field means the older single-file layout.
        val binFile = if (idx.bin.isNotBlank()) File(dir, idx.bin) else legacyBin(kind)
        val bin = runCatching { binFile.readBytes() }.getOrDefault(ByteArray(0))

        val need = idx.entries.size
        // Integer division drops a partial trailing vector. With 100 bytes and dim 4, that gives
        // 25 floats, so 6 vectors. With 10 entries, n is 6.
        val avail = bin.size / 4 / idx.dim
        val n = minOf(need, avail)
        val buf = ByteBuffer.wrap(bin).order(ByteOrder.LITTLE_ENDIAN)
        val vectors = ArrayList<FloatArray>(n)
        repeat(n) { vectors.add(FloatArray(idx.dim) { buf.float }) }
        // 条目与向量按较短的一方截齐。
        return VecData(idx.entries.take(n), vectors, idx.platform, idx.model, idx.dim, idx.builtAt)
    }

    companion object {
        const val DOCS = "docs"
        const val HISTORY = "history"
    }
}
