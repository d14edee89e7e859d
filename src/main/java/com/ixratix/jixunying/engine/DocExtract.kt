/*
 * Turns a file's bytes into plain text, choosing a reader from the lowercased extension. Zipped
 * Office formats are unzipped down to just the XML entries they need, and each runs through one
 * SAX walker whose open and close callbacks add tabs and line breaks. PDFs go through PDFBox, and
 * every other file is tried as UTF-8 and then as GBK text. extract() is the only text entry point:
 * reader failures are caught there and returned as a (null, reason) pair. Two image helpers
 * classify files by MIME type or extension.
 */
package com.ixratix.jixunying.engine

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.zip.ZipInputStream
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * 从文件里抽纯文本：Word / Excel / PPT（docx、xlsx、pptx 是 zip 包着的 XML）、PDF、各种纯文本。
 * [extract] 给 (正文, 说明)；抽不出时正文为 null，说明讲原因。
 */
object DocExtract {
    private val imageExts = setOf("png", "jpg", "jpeg", "webp", "gif", "bmp", "heic", "heif")
    /**
     * Legacy binary Office extensions. extract() refuses these up front with a message asking for
     * the x-suffixed format and does not try to parse them.
     */
    private val oldOffice = setOf("doc", "xls", "ppt")

    /**
     * True when either the MIME type or the extension says image. A file with a generic MIME type
     * but a .jpg name still counts.
     */
    fun isImage(name: String, mime: String): Boolean =
        mime.startsWith("image/") || ext(name) in imageExts

    /** 图片的 MIME：给的是 image/ 开头就用它，否则按扩展名认，认不出当 PNG。 */
    fun imageMime(name: String, mime: String): String =
        if (mime.startsWith("image/")) mime else VideoMedia.mimeOf(name).takeIf { it.startsWith("image/") } ?: "image/png"

    fun extract(name: String, bytes: ByteArray): Pair<String?, String> {
        val e = ext(name)
        if (e in oldOffice) return null to "老格式 .$e 读不了，请另存为 .${e}x 再发"
        val text = try {
            // The else branch covers every other extension, including a name with no extension.
            // When plain() returns null, extract() exits directly with the not-a-text-file note.
            when (e) {
                "docx" -> docx(unzip(bytes) { it == "word/document.xml" })
                "xlsx" -> xlsx(unzip(bytes) { it == "xl/sharedStrings.xml" || it.startsWith("xl/worksheets/sheet") })
                "pptx" -> pptx(unzip(bytes) { it.startsWith("ppt/slides/slide") && it.endsWith(".xml") })
                "pdf" -> pdf(bytes)
                else -> plain(bytes) ?: return null to "不是文字文件，读不出内容"
            }
        } catch (t: Throwable) {
            // Throwable is caught, not just Exception. A corrupt zip, a PDF parse error or unzip's
            // invalid-Office-file error all come back as a reason built from the message, or from
            // the exception class name when there is no message.
            return null to "文件读不了（${t.message ?: t::class.simpleName}）"
        }
        val clean = text.trim()
        // Whitespace-only output counts as empty. PDFs get a separate note pointing to a scan
        // without a text layer.
        if (clean.isEmpty()) return null to if (e == "pdf") "PDF 里没有文字（可能是扫描件）" else "文件里没有文字"
        return clean to "共 ${clean.length} 字"
    }

    /**
     * Returns the text after the last dot, lowercased. A name without a dot yields no extension
     * and goes to plain().
     */
    private fun ext(name: String) = name.substringAfterLast('.', "").lowercase()

    private fun unzip(bytes: ByteArray, want: (String) -> Boolean): Map<String, ByteArray> {
        val out = LinkedHashMap<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { z ->
            while (true) {
                // Streams through every entry once and keeps only those the filter accepts.
                // Directories are skipped, and each kept entry is read fully into memory, keyed by
                // its path in the archive.
                val en = z.nextEntry ?: break
                if (!en.isDirectory && want(en.name)) out[en.name] = z.readBytes()
            }
        }
        // Non-zip input, or a zip with no wanted entry, gives an empty map. Failing here means
        // docx(), xlsx() and pptx() always receive their entries, and extract() reports the
        // message.
        if (out.isEmpty()) error("不是有效的 Office 文件")
        return out
    }

    /** 第一段数字：slide12.xml → 12，让页、表按序号排而不是按字典序。 */
    private fun num(path: String) = Regex("""(\d+)\.xml$""").find(path)?.groupValues?.get(1)?.toInt() ?: 0

    /**
     * 走一遍 XML：[text] 收文字元素里的字；[open]/[close] 拿到元素的本地名和属性，返回要追加的分隔。
     */
    private fun walk(xml: ByteArray, textTags: Set<String>, onOpen: (String, Attributes) -> String? = { _, _ -> null },
                     onClose: (String, String) -> String? = { _, _ -> null }): String {
        val sb = StringBuilder()
        // Namespace awareness makes names like t, p and tc arrive without their w: or a: prefix,
        // so one tag set serves all three formats.
        val f = SAXParserFactory.newInstance().apply { isNamespaceAware = true }
        f.newSAXParser().parse(ByteArrayInputStream(xml), object : DefaultHandler() {
            // Depth counter for open text elements. Characters are buffered only while it is
            // positive.
            var inText = 0
            val buf = StringBuilder()
            override fun startElement(uri: String?, local: String, q: String?, a: Attributes) {
                // Opening a text element clears the buffer, so each close hands onClose only that
                // element's characters.
                if (local in textTags) { inText++; buf.setLength(0) }
                onOpen(local, a)?.let { sb.append(it) }
            }
            override fun characters(ch: CharArray, start: Int, length: Int) {
                if (inText > 0) buf.append(ch, start, length)
            }
            override fun endElement(uri: String?, local: String, q: String?) {
                // Non-text elements pass an empty string to onClose. For example, a w:p containing
                // a run whose w:t holds Hi closes t with Hi and then p, producing Hi followed by a
                // newline.
                val t = if (local in textTags) { inText--; buf.toString() } else ""
                onClose(local, t)?.let { sb.append(it) }
            }
        })
        return sb.toString()
    }

    /**
     * tab, br and cr are emitted on open because they are empty marker elements. Each paragraph
     * end gives a newline and each table cell end gives a tab.
     */
    private fun docx(parts: Map<String, ByteArray>): String =
        walk(parts.getValue("word/document.xml"), setOf("t"),
            onOpen = { n, _ -> when (n) { "tab" -> "\t"; "br", "cr" -> "\n"; else -> null } },
            onClose = { n, t -> when (n) { "t" -> t; "p" -> "\n"; "tc" -> "\t"; else -> null } })

    private fun xlsx(parts: Map<String, ByteArray>): String {
        val shared = ArrayList<String>()
        // Builds the shared string table. Each si can hold several t runs, which are concatenated
        // into one entry so that list positions match the indexes cells use. When the workbook has
        // no shared strings, the table stays empty.
        parts["xl/sharedStrings.xml"]?.let { x ->
            val cur = StringBuilder()
            walk(x, setOf("t"), onClose = { n, t ->
                if (n == "t") cur.append(t)
                if (n == "si") { shared += cur.toString(); cur.setLength(0) }
                null
            })
        }
        // Sheets are sorted by the number in the file name, so sheet10 follows sheet2.
        val sheets = parts.keys.filter { it.startsWith("xl/worksheets/sheet") }.sortedBy(::num)
        return sheets.joinToString("\n\n") { path ->
            var type = ""
            val row = ArrayList<String>()
            // type holds the current cell's t attribute, set on each c open and empty when the
            // attribute is absent. In an s cell, v is an index: v of 3 becomes shared[3], and a
            // non-numeric or out-of-range index becomes an empty value. Other types keep the v
            // text. Inline strings come from t. Each row end joins its values with tabs and clears
            // the list.
            val body = walk(parts.getValue(path), setOf("v", "t"),
                onOpen = { n, a -> if (n == "c") type = a.getValue("t") ?: ""; null },
                onClose = { n, t ->
                    when (n) {
                        "v" -> { row += if (type == "s") shared.getOrElse(t.trim().toIntOrNull() ?: -1) { "" } else t; null }
                        "t" -> { if (type == "inlineStr") row += t; null }
                        "row" -> row.joinToString("\t").also { row.clear() } + "\n"
                        else -> null
                    }
                })
            "【工作表 ${num(path)}】\n$body"
        }
    }

    /**
     * Slides are ordered by number so slide2 precedes slide10, and each slide gets a page header
     * with that number.
     */
    private fun pptx(parts: Map<String, ByteArray>): String =
        parts.keys.sortedBy(::num).joinToString("\n\n") { path ->
            "【第 ${num(path)} 页】\n" + walk(parts.getValue(path), setOf("t"),
                onOpen = { n, _ -> if (n == "br") "\n" else null },
                onClose = { n, t -> when (n) { "t" -> t; "p" -> "\n"; else -> null } })
        }

    /**
     * Loads the whole PDF from memory and strips text from every page. use closes the document
     * even when stripping throws.
     */
    private fun pdf(bytes: ByteArray): String = PDDocument.load(bytes).use { PDFTextStripper().getText(it) }

    /** 纯文本：先按 UTF-8，不合法再按 GBK；夹着 NUL 的当二进制。 */
    private fun plain(bytes: ByteArray): String? {
        // A NUL byte in the first 8000 bytes marks the file as binary. UTF-8 and GBK text never
        // contain that byte.
        if (bytes.take(8000).any { it == 0.toByte() }) return null
        for (cs in listOf(Charsets.UTF_8, Charset.forName("GBK"))) {
            // REPORT makes the decoder throw on bad bytes instead of substituting characters, and
            // that throw is what moves the loop from UTF-8 on to GBK.
            val dec = cs.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
            // The return inside runCatching exits plain() with the first charset that decodes
            // cleanly. A decoding error is swallowed and the next charset is tried. A leading
            // byte-order mark is stripped.
            runCatching { return dec.decode(ByteBuffer.wrap(bytes)).toString().removePrefix("\uFEFF") }
        }
        // Neither charset could decode the bytes.
        return null
    }
}
