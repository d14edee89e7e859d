package com.ixratix.jixunying.model

/** 高亮样式的种类。 */
enum class HighlightStyleKind { Ambient, Default, Plain }
