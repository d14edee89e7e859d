package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.Preview

/** 把 URL 渲成一张图；宽度小于 600 时按手机高度 844，否则高 800。 */
internal fun previewPng(url: String, width: Int): ByteArray? =
    Preview.screenshot(url, width, if (width < 600) 844 else 800)
