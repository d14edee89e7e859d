package com.ixratix.jixunying.engine

/** 一个单元格样式（xf）的组成 */
internal data class ExcelXf(
    val numFmt: Int, val font: Int, val fill: Int, val border: Int,
    val h: String, val wrap: Boolean,
)
