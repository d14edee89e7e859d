/*
 * Adapts textRuns to a three-argument function by fixing links and lk, so callers pass only font,
 * text and bold.
 */
package com.ixratix.jixunying.engine

/** 把 textRuns 包成三参函数，带上 links 与 lk */
internal class WordTextRuns(
    private val links: List<String>, private val lk: OfficeWriter.Look,
) : (String, String, Boolean) -> String {
    override fun invoke(font: String, txt: String, bold: Boolean) =
        textRuns(links, lk, font, txt, bold)
}
