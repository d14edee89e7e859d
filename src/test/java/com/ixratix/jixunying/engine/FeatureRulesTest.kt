/*
 * Checks rule-level helpers with little or no engine setup. OfficeWriter output is read back
 * through DocExtract, PDFs are built in memory for PdfBox, pixels go through encoding and
 * PhotoEdit steps, and CostLedger conversions and period starts are worked out in fixed time
 * zones. Engine-based tests cover billing and reports, free search against SearchStub, and folder
 * document search. Expected values are exact strings and counts, so any change to the helpers'
 * output formats shows up here.
 */
package com.ixratix.jixunying.engine

import androidx.test.core.app.ApplicationProvider
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.CostSettings
import com.ixratix.jixunying.model.DocSettings
import com.ixratix.jixunying.model.ManualBalance
import com.ixratix.jixunying.model.ModelPrice
import com.ixratix.jixunying.model.PriceTier
import com.ixratix.jixunying.model.Prices
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.stubs.SearchStub
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 费用、文档、改图、Office 的规则。 */
@RunWith(RobolectricTestRunner::class)
class FeatureRulesTest {
    @Test fun wordAndExcelWrittenHereReadBackAsText() {
        // Markdown goes in: the heading, the bold run and the link text are kept without their
        // markup or URL, and the list item comes back as a bullet plus a tab.
        val docx = OfficeWriter.word("# 周报\n本周**完成**了 [官网](https://example.com/a) 改版\n- 第一项")
        val (text, note) = DocExtract.extract("周报.docx", docx)
        assertEquals("周报\n本周完成了 官网 改版\n•\t第一项", text)
        // The note gives the character count of the extracted text.
        assertEquals("共 ${text!!.length} 字", note)
        val xlsx = OfficeWriter.excel(listOf(listOf("名字", "金额"), listOf("张三", "12.5")))
        // Workbooks come back labelled by sheet, with cells joined by tabs and rows by newlines.
        assertEquals("【工作表 1】\n名字\t金额\n张三\t12.5", DocExtract.extract("账.xlsx", xlsx).first)
    }

    @Test fun pdfTextComesOutThroughPdfbox() {
        // PdfBox on Android needs its resource loader set up with a Context, which Robolectric
        // provides.
        PDFBoxResourceLoader.init(ApplicationProvider.getApplicationContext())
        val out = ByteArrayOutputStream()
        PDDocument().use { d ->
            val page = PDPage().also(d::addPage)
            PDPageContentStream(d, page).use { cs ->
                cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 12f); cs.newLineAtOffset(50f, 700f)
                cs.showText("Quarterly report 2026"); cs.endText()
            }
            d.save(out)
        }
        assertEquals("Quarterly report 2026", DocExtract.extract("r.pdf", out.toByteArray()).first)
        // A page with no text yields null text plus a reason instead of an empty string.
        assertEquals(null to "PDF 里没有文字（可能是扫描件）", DocExtract.extract("blank.pdf", ByteArrayOutputStream().also { o ->
            PDDocument().use { d -> d.addPage(PDPage()); d.save(o) } }.toByteArray()))
    }

    @Test fun picturesSurviveEncodingAndShrink() {
        // Six ARGB pixels, including a fully transparent 0, so the round trip must keep alpha as
        // well as color.
        val p = Pixels(3, 2, intArrayOf(0xffff0000.toInt(), 0xff00ff00.toInt(), 0xff0000ff.toInt(), 0, 0xffffffff.toInt(), 0xff000000.toInt()))
        val back = PhotoEdit.load(encodePixels(p))!!
        assertTrue(back.argb.contentEquals(p.argb))
        // After shrinking to JPEG and loading again, the width must be 2 where the source was 3.
        assertEquals(2, PhotoEdit.load(shrinkImageToJpeg(encodePixels(p), 2, 100_000)!!)!!.w)
    }

    @Test fun oldFormatsAndBinaryGiveNoTextButAReason() {
        // An old .doc gets a reason, unknown binary gets null text, and GBK bytes in a .txt must
        // decode correctly.
        assertEquals(null to "老格式 .doc 读不了，请另存为 .docx 再发", DocExtract.extract("a.doc", ByteArray(10)))
        assertNull(DocExtract.extract("a.bin", byteArrayOf(1, 0, 2)).first)
        assertEquals("你好", DocExtract.extract("a.txt", "你好".toByteArray(charset("GBK"))).first)
        // isImage goes by extension regardless of case, even with an empty MIME type; imageMime
        // prefers the extension over a generic octet-stream.
        assertTrue(DocExtract.isImage("x.HEIC", "") && !DocExtract.isImage("x.pdf", "application/pdf"))
        assertEquals("image/jpeg", DocExtract.imageMime("x.jpg", "application/octet-stream"))
    }

    @Test fun photoStepsRotateCropAndEraseAFlatBackground() {
        val white = 0xffffffff.toInt(); val red = 0xffff0000.toInt()
        // 6×4 白底，中间 2×2 红块
        val src = Pixels(6, 4, IntArray(24) { i -> if (i % 6 in 2..3 && i / 6 in 1..2) red else white })
        fun step(op: String, vararg kv: Pair<String, Int>) = buildJsonObject { put("op", op); kv.forEach { (k, v) -> put(k, v) } }
        // Rotating by 90 and then by 270 makes a full turn, so the pixels must match the source
        // exactly.
        val turned = PhotoEdit.run(src, listOf(step("rotate", "deg" to 90), step("rotate", "deg" to 270)), { null }).out
        assertTrue(turned.argb.contentEquals(src.argb))
        // Cropping at x 2, y 1 with size 2×2 selects exactly the red block.
        val cut = PhotoEdit.run(src, listOf(step("crop", "x" to 2, "y" to 1, "w" to 2, "h" to 2)), { null }).out
        assertTrue(cut.w == 2 && cut.h == 2 && cut.argb.all { it == red })
        // erase_flat makes the flat white background transparent: 24 − 4 = 20 zero pixels, and all
        // 4 red ones stay.
        val erased = PhotoEdit.run(src, listOf(buildJsonObject { put("op", JsonPrimitive("erase_flat")) }), { null }).out
        assertEquals(20, erased.argb.count { it == 0 })
        assertEquals(4, erased.argb.count { it == red })
        // Comparing the source with the smaller crop reports changed as 1.0.
        assertEquals(1.0, PhotoEdit.diff(src, cut).changed, 0.0)
    }

    @Test fun costsTurnIntoYuanAndPeriodsStartAtTheirFirstDay() {
        // usdRate converts dollars to yuan, so 2 USD × 7 = 14; fx is read as units per dollar, so
        // 1 EUR / 0.5 = 2 USD, which is again 14 yuan.
        val cs = CostSettings(usdRate = 7.0, fx = mapOf("EUR" to 0.5))
        assertEquals(14.0, CostLedger.cny(2.0, "USD", cs), 1e-9)
        assertEquals(14.0, CostLedger.cny(1.0, "EUR", cs), 1e-9)   // 1 欧元 = 2 美元
        // now and at() are both built in UTC, matching the zone passed to start, so each period
        // start is a midnight.
        val now = LocalDateTime.of(2026, 12, 16, 15, 30).toInstant(ZoneOffset.UTC).toEpochMilli()
        fun at(d: Int) = LocalDateTime.of(2026, 12, d, 0, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
        assertEquals(at(16), CostLedger.start("today", now, ZoneOffset.UTC))
        // The week period starts on the Monday of now's week, which is two days earlier; "all"
        // starts at epoch 0.
        assertEquals(at(14), CostLedger.start("week", now, ZoneOffset.UTC))
        assertEquals(at(1), CostLedger.start("month", now, ZoneOffset.UTC))
        assertEquals(0L, CostLedger.start("all", now, ZoneOffset.UTC))
    }

    @Test fun reportSumsTheLedgerInYuan() = runBlocking {
        // A plain temp directory is used here, and JUnit does not delete it.
        val e = Engine(Files.createTempDirectory("jxy").toFile())
        val p = ProviderConfig("p1", "自定义", "https://api.example.com/v1", presetId = "custom")
        // Price overrides are keyed by Prices.key(preset, model); one provider has a manual
        // balance recorded at time 0.
        e.updateState { s ->
            s.copy(providers = listOf(p), settings = s.settings.copy(costs = CostSettings(usdRate = 7.0, usdAuto = false,
                manual = mapOf("p1" to ManualBalance(100.0, at = 0)), overrides = mapOf(
                Prices.key("custom", "cny-model") to ModelPrice(listOf(PriceTier(input = 2.0, output = 8.0))),
                Prices.key("custom", "usd-model") to ModelPrice(listOf(PriceTier(input = 1.0, output = 0.0)), currency = "USD"),
            ))))
        }
        // Tier prices apply per million tokens: 1,000,000 input at 2 plus 500,000 output at 8 is 2
        // + 4 = 6 yuan.
        e.costs.bill(p, "cny-model", "chat", input = 1_000_000, output = 500_000)   // 2 + 4 = 6 元
        e.costs.bill(p, "usd-model", "chat", input = 1_000_000)                     // 1 美元 = 7 元
        e.costs.bill(p, "unknown", "chat", input = 1_000_000)                       // 没有价：0
        // 本机地址上的模型不要钱
        assertEquals(0.0, e.costs.bill(p.copy(baseUrl = "http://127.0.0.1:11434/v1"), "cny-model", "chat", input = 1_000_000).cost, 0.0)
        // Four records including the free local one; total 6 + 7 + 0 + 0 = 13.
        val r = e.costs.report("all")
        assertEquals(4, r.records.size)
        assertEquals(13.0, r.total, 1e-9)
        // 查不了余额的这家：手填的 100 元减去之后花的 13 元
        assertEquals(listOf("p1" to 87.0), r.balances.map { it.providerId to it.amount })
        // 对端收下同样的账不重复记
        assertEquals(0, e.costs.import(e.costs.export(0, 10), "电脑"))
    }

    @Test fun freeSearchAsksBothSitesAndKeepsTheRelevantPages() = runBlocking {
        SearchStub().use { stub ->
            stub.add("北京天气预报", "北京明天晴，最高 5 度")
            stub.add("上海美食", "小笼包和生煎")
            val e = Engine(Files.createTempDirectory("jxy").toFile())
            // Both search services point at the same SearchStub, so each query reaches it twice.
            e.updateState { it.copy(settings = it.settings.copy(services = it.settings.services + ("bing" to stub.baseUrl) + ("duck" to stub.baseUrl))) }
            val found = e.search.search("北京 天气", e.state.settings)
            // Only the page matching both query words is kept, at the stub's /page/1 address.
            assertEquals(listOf("北京天气预报" to stub.baseUrl + "/page/1"), found.map { it.title to it.url })
            // Fetching with a focus word must keep the passage that contains it.
            assertTrue("最高 5 度" in e.search.fetch(found[0].url, false, "最高"))
            assertTrue(e.search.search("小笼包", e.state.settings).single().snippet.startsWith("小笼包"))
        }
    }

    @Test fun docsInTheChosenFoldersAreFoundByTheirWords() = runBlocking {
        val dir = Files.createTempDirectory("docs").toFile()
        File(dir, "周报.docx").writeBytes(OfficeWriter.word("本周完成了官网改版"))
        File(dir, "菜单.txt").writeText("小笼包 生煎")
        val e = Engine(Files.createTempDirectory("jxy").toFile())
        e.updateState { it.copy(settings = it.settings.copy(docs = DocSettings(folders = listOf(dir.path)))) }
        // DocSearchHits indexes the chosen folders and then searches; only the docx holds both
        // query words.
        val hits = DocSearchHits(e, Command.DocSearch("官网 改版")).run()
        assertEquals(listOf("周报.docx"), hits.map { it.name })
        assertTrue(hits[0].snippet.contains("官网改版"))
        // Both files are indexed even though only one matched.
        assertEquals(2, e.state.docIndex.count)
        // docs.text returns the stored text of an indexed file by its path.
        assertEquals("小笼包 生煎", e.docs.text(File(dir, "菜单.txt").path))
    }
}
