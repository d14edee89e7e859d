package com.ixratix.jixunying.engine

/** 文档纯文本。 */
internal fun Engine.runToolText(
    doc: DocEntry,
): String = docs.text(doc.path)
