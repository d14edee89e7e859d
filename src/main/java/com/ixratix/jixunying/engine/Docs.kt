/*
 * Lists the documents under the configured folders, extracts and caches their text, and answers
 * searches by meaning first and by literal words second. The same class turns conversation history
 * and documents into embedding vectors. units() cuts each source into chunks, and build() embeds
 * only the chunks whose text changed, then writes the full set to VectorStore. The busy mutex
 * keeps builds one at a time: rebuild() waits for it and kick() skips when it is held. files()
 * also publishes an index summary to engine state, so searches, builds and estimates all refresh
 * it.
 */
package com.ixratix.jixunying.engine

import android.os.Environment
import com.ixratix.jixunying.model.CommandResult
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.DocHit
import com.ixratix.jixunying.model.DocIndexInfo
import com.ixratix.jixunying.model.EmbedModels
import com.ixratix.jixunying.model.EmbedPick
import com.ixratix.jixunying.model.Prices
import com.ixratix.jixunying.model.SemanticEstimatePart
import com.ixratix.jixunying.model.SemanticEstimateResult
import com.ixratix.jixunying.model.SemanticPart
import com.ixratix.jixunying.model.appJson
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 文档：收录的文件夹（设置里选的，没选用下载和文档目录；可带上微信收到的文件）里的 Word / Excel / PPT / PDF / 文本，
 * 按字面或按意思（向量，见 [VectorStore]、[Embeddings]）检索；聊天记录的向量也在这里算。
 */
class Docs(private val engine: Engine) {
    /**
     * Holds one vector set per kind, HISTORY or DOCS, each written together with the platform,
     * model and dimension that produced it.
     */
    private val store = VectorStore(File(engine.root, "vectors"))
    /** 路径 → (修改时间, 正文)。 */
    private val texts = ConcurrentHashMap<String, Pair<Long, String>>()
    /** 同一时间只算一路向量。 */
    private val busy = Mutex()

    /**
     * Shared external storage root, used as the base for the default folders and the extra
     * download folders.
     */
    private fun ext() = Environment.getExternalStorageDirectory()

    /**
     * Two fixed download folders. They are added to the roots when includeWeixin is set, and
     * files() uses them to mark which roots came from that option.
     */
    fun weixinRoots(): List<File> =
        listOf(File(ext(), "Download/WeiXin"), File(ext(), "Android/data/com.tencent.mm/MicroMsg/Download"))

    fun roots(): List<File> {
        val s = engine.state.settings.docs
        if (!s.enabled) return emptyList()
        // Configured folders are used as given. Only an empty list falls back to the public
        // Downloads and Documents folders.
        val base = s.folders.map(::File).ifEmpty {
            listOf(Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_DOCUMENTS).map { File(ext(), it) }
        }
        // distinct drops a path listed twice, such as a configured folder that equals one of the
        // extra download folders.
        return (base + if (s.includeWeixin) weixinRoots() else emptyList()).distinct()
    }

    /** 扫一遍收录的文件夹（每个最多 5000 份），顺带更新界面上的收录情况。 */
    fun files(): List<DocEntry> {
        val roots = roots()
        val out = ArrayList<DocEntry>()
        var denied = false
        for (root in roots) {
            var n = 0
            val stack = ArrayDeque(listOf(root))
            // Depth-first walk with an explicit stack. The 5000 limit counts matching documents
            // per root, not folders visited, and ends that root's walk once reached.
            while (stack.isNotEmpty() && n < 5000) {
                val f = stack.removeLast()
                if (f.isDirectory) {
                    // The root is always opened even when its name is hidden or in SKIP_DIRS.
                    // Below the root, skipped and dot-named folders are not entered.
                    if (f == root || f.name !in Engine.SKIP_DIRS && !f.name.startsWith(".")) {
                        val kids = f.listFiles()
                        // listFiles returns null for an existing root that cannot be read, and
                        // this is flagged as denied. Unreadable subfolders are passed over without
                        // a flag.
                        if (kids == null && f == root && root.exists()) denied = true
                        kids?.forEach { stack.add(it) }
                    }
                } else if (f.extension.lowercase() in VideoMedia.docExts) {
                    n++
                    out += DocEntry(f.absolutePath, f.name, f.length(), f.lastModified())
                }
            }
        }
        val wx = weixinRoots().map { it.absolutePath }
        // Every scan replaces docIndex with the document count, the scan time, all root paths, the
        // subset that are extra download folders, and the denied flag.
        engine.updateState {
            it.copy(docIndex = DocIndexInfo(out.size, false, "", engine.now(), roots.map { r -> r.absolutePath },
                roots.map { r -> r.absolutePath }.filter { p -> p in wx }, denied))
        }
        return out
    }

    /** 输入框里 @ 文件时的候选：Code 对话在项目文件夹里找，别的在收录的文件夹和允许的路径里找。 */
    fun suggest(conv: Conversation, q: String): List<String> {
        val code = conv.code
        // Code conversations search only their project folder. Other conversations search the
        // document roots plus the granted paths that are existing folders.
        val roots = if (code != null) listOf(File(code.folder)) else roots() + conv.grantedPaths.map(::File).filter { it.isDirectory }
        return FileHitCollector(roots, q.trim().lowercase(), conv).run()
    }

    /** 一份文档的纯文本（按修改时间缓存）；读不出时给说明。 */
    fun text(path: String): String {
        val f = File(path)
        // The cache hits only when the stored modification time equals the file's current one, so
        // an edited file is extracted again.
        texts[path]?.takeIf { it.first == f.lastModified() }?.let { return it.second }
        // readBytes sits inside runCatching, so a vanished or unreadable file becomes a note
        // instead of an exception.
        val (t, note) = runCatching { DocExtract.extract(f.name, f.readBytes()) }.getOrElse { null to "读不了：${it.message}" }
        val body = t ?: "（${f.name} 读不出文字：$note）"
        // Only real text is cached, so a failed file is retried on every call. The placeholder
        // naming the file and the reason is still what units() chunks and literal search scans.
        if (t != null) texts[path] = f.lastModified() to t
        return body
    }

    /**
     * 找文档：开了按意思搜且向量是用现在选的模型算的，先按意思（分数过了模型的下限）；不够的按字面补上
     * （查询拆成词，命中的词越多越靠前）。
     */
    suspend fun search(query: String, limit: Int): List<DocHit> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        val hits = LinkedHashMap<String, DocHit>()
        val choice = EmbedPick.pick(engine.state)
        val data = store.data(VectorStore.DOCS)
        // Semantic hits are tried only when document search is on, an embedding provider is
        // chosen, and the stored DOCS vectors were built with that same platform and model.
        if (engine.state.settings.semantic.docsOn && choice != null && data.matches(choice.platform, choice.modelId, 0)) {
            // Any failure here, such as a missing provider or a network error, is swallowed, and
            // the literal pass below fills the results.
            runCatching {
                val p = engine.state.provider(choice.providerId)!!
                val v = engine.embeddings.embed(p, choice.modelId, listOf(q)).vectors.first()
                // Asks for three times the limit because several chunks can come from one file,
                // and later chunks for an already-hit path are skipped.
                for (h in store.search(VectorStore.DOCS, v, limit * 3)) {
                    if (h.score < EmbedModels.minScore(choice.modelId) || h.entry.source.path in hits) continue
                    val f = File(h.entry.source.path)
                    if (!f.isFile) continue
                    // The chunk index stored with the vector is applied to the file's current
                    // text. If the file changed after embedding, the snippet can differ or be
                    // empty.
                    val part = VectorText.chunks(text(f.path)).getOrNull(h.entry.source.part).orEmpty()
                    hits[f.path] = DocHit(f.path, f.name, part.take(300), h.score)
                }
            }
        }
        val words = q.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // The literal pass runs only when semantic hits left room, and it never re-adds a path
        // already found.
        if (hits.size < limit) {
            files().asSequence().filter { it.path !in hits }.mapNotNull { d ->
                val body = text(d.path)
                val hay = d.name + "\n" + body
                // The score is the share of query words found in the name or body. For example,
                // the query alpha beta gamma, with alpha and gamma present, scores 2/3.
                val n = words.count { hay.contains(it, ignoreCase = true) }
                if (n == 0) return@mapNotNull null
                // The snippet starts 60 characters before the earliest word found in the body and
                // ends 240 after it. When only the file name matched, it starts at the beginning.
                val at = words.map { body.indexOf(it, ignoreCase = true) }.filter { it >= 0 }.minOrNull() ?: 0
                DocHit(d.path, d.name, body.substring(maxOf(0, at - 60), minOf(body.length, at + 240)).trim(), n.toDouble() / words.size)
            }.sortedByDescending { it.score }.take(limit - hits.size).forEach { hits[it.path] = it }
        }
        // Semantic hits come first in the order they were added, then literal ones ranked by
        // score.
        return hits.values.take(limit).toList()
    }

    /** 一路要算向量的全部段落：(来源, 文字)。 */
    private fun units(kind: String): List<Pair<VecSource, String>> = if (kind == VectorStore.HISTORY) {
        // History units are every stored message of every conversation, chunked. Each chunk
        // records its conversation, message, chunk index and chunk count.
        engine.state.conversations.flatMap { c ->
            engine.storage.loadMessages(c.id).flatMap { m ->
                val parts = VectorText.chunks(m.content)
                parts.mapIndexed { i, t -> VecSource(convId = c.id, messageId = m.id, part = i, of = parts.size) to t }
            }
        }
    } else files().flatMap { d ->
        val parts = VectorText.chunks(text(d.path))
        // Document units carry the file's modification time alongside the path and chunk index.
        parts.mapIndexed { i, t -> VecSource(path = d.path, part = i, mtime = d.mtime, of = parts.size) to t }
    }

    /**
     * A blank scope means both kinds, HISTORY first.
     */
    private fun kinds(scope: String) = if (scope.isBlank()) listOf(VectorStore.HISTORY, VectorStore.DOCS) else listOf(scope)

    /** 重新算向量（scope 为空两路都算），在后台跑，进度写进状态。 */
    fun rebuild(scope: String): CommandResult {
        // The model choice is fixed before launching, so a settings change during the run does not
        // switch models midway.
        val choice = EmbedPick.pick(engine.state) ?: return CommandResult(false, "还没有能算向量的服务商：到 设置 → 模型服务 加上智谱或千问")
        // withLock waits for a running kick() or an earlier rebuild instead of dropping the
        // request.
        engine.scope.launch { busy.withLock { kinds(scope).forEach { k -> build(k, choice.providerId, choice.modelId, choice.platform) } } }
        // Returns at once; progress and errors arrive through semanticProgress.
        return CommandResult(true, "开始算了")
    }

    /** 聊完一轮后把新内容补算成向量（只算开了按意思搜的那几路，没变的沿用）；正在算时跳过。 */
    suspend fun kick() {
        val s = engine.state.settings.semantic
        val choice = EmbedPick.pick(engine.state) ?: return
        val kinds = listOfNotNull(VectorStore.HISTORY.takeIf { s.historyOn }, VectorStore.DOCS.takeIf { s.docsOn })
        // tryLock does not wait. If a build holds the mutex, this round is skipped and the new
        // content is picked up by a later kick or rebuild.
        if (kinds.isEmpty() || !busy.tryLock()) return
        try {
            kinds.forEach { build(it, choice.providerId, choice.modelId, choice.platform) }
        } finally {
            // Unlocking in finally keeps a failing or cancelled build from leaving the mutex held.
            busy.unlock()
        }
    }

    /**
     * Applies f to the history slot for HISTORY and to the docs slot for any other kind.
     */
    private fun progress(kind: String, f: (SemanticPart) -> SemanticPart) = engine.updateState {
        val sp = it.semanticProgress
        it.copy(semanticProgress = if (kind == VectorStore.HISTORY) sp.copy(history = f(sp.history)) else sp.copy(docs = f(sp.docs)))
    }

    /** 没变的段落（同来源同指纹、同模型）沿用旧向量，只算新的；一批一批发，每批记账。 */
    private suspend fun build(kind: String, providerId: String, model: String, platform: String) {
        try {
            val p = engine.state.provider(providerId) ?: error("服务商不在了")
            val units = units(kind)
            val old = store.data(kind)
            // Old vectors are candidates only if the stored set came from the same platform and
            // model. The map goes from source key to its position in the old set.
            val reuse = if (old.matches(platform, model, 0)) old.entries.indices.associate { old.entries[it].source.key() to it } else emptyMap()
            val entries = units.map { (s, t) -> VecEntry(s, sha1(t)) }
            val vectors = arrayOfNulls<FloatArray>(units.size)
            // A slot is filled from the old set only when its key matches and the SHA-1 of the
            // chunk text is unchanged.
            entries.forEachIndexed { i, e -> reuse[e.source.key()]?.takeIf { old.entries[it].hash == e.hash }?.let { vectors[i] = old.vectors[it] } }
            val todo = vectors.indices.filter { vectors[it] == null }
            progress(kind) { SemanticPart(units.size - todo.size, units.size, true, "", platform, model) }
            for (batch in todo.chunked(EmbedModels.batchOf(p))) {
                val got = engine.embeddings.embed(p, model, batch.map { units[it].second })
                // got.vectors[j] belongs to the j-th text of the batch, which is slot i.
                batch.forEachIndexed { j, i -> vectors[i] = got.vectors[j] }
                progress(kind) { it.copy(done = vectors.count { v -> v != null }) }
            }
            // The dimension comes from the first vector, and is 0 when there are no units.
            val dim = vectors.firstOrNull()?.size ?: 0
            // The whole set is rewritten from the current units, so chunks of removed files or
            // messages drop out. Nothing is written until every batch succeeds, and by then every
            // slot is filled.
            store.write(kind, platform, model, dim, entries, vectors.map { it!! }, engine.now())
            progress(kind) { SemanticPart(units.size, units.size, false, "", platform, model, dim, engine.now()) }
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine really stops. Other errors end the run,
            // show in progress, and leave the store unwritten.
            if (e is kotlinx.coroutines.CancellationException) throw e
            progress(kind) { it.copy(running = false, error = engine.friendlyError(e)) }
        }
    }

    /** 全部重算要多少字、多少段、大约多少 token 和钱（按现在选的向量模型）。 */
    fun estimate(): CommandResult {
        val choice = EmbedPick.pick(engine.state) ?: return CommandResult(false, "还没有能算向量的服务商")
        val p = engine.state.provider(choice.providerId)
        // Prices.of can find no price. The cost is then null, the description says no price was
        // found, and the currency defaults to CNY.
        val price = Prices.of(choice.platform, choice.modelId, engine.state.settings.costs.overrides, p?.baseUrl.orEmpty())
        fun part(kind: String): SemanticEstimatePart {
            // units() extracts every document and loads every message, and through files() it also
            // refreshes docIndex.
            val u = units(kind)
            val chars = u.sumOf { it.second.length }
            // Tokens are estimated from characters with a fixed ratio, truncated to a whole
            // number.
            val tokens = (chars * EmbedModels.TOKENS_PER_CHAR).toLong()
            return SemanticEstimatePart(chars, u.size, tokens, price?.cost(tokens.toInt(), 0, 0))
        }
        val r = SemanticEstimateResult(
            choice.providerId, choice.providerName, choice.modelId, choice.note,
            price?.let(Prices::describe) ?: "价格没查到", price?.currency ?: "CNY",
            part(VectorStore.HISTORY), part(VectorStore.DOCS), EmbedModels.TOKEN_NOTE,
        )
        // The estimate is returned as serialized JSON in the result's data.
        return CommandResult(true, data = appJson.encodeToString(SemanticEstimateResult.serializer(), r))
    }

    /**
     * Lowercase hex SHA-1 of the text's UTF-8 bytes, which build() compares to tell whether a
     * chunk changed.
     */
    private fun sha1(t: String) = MessageDigest.getInstance("SHA-1").digest(t.toByteArray()).joinToString("") { "%02x".format(it) }
}
