package com.ixratix.jixunying.engine

/** 内存中的 ARGB 像素，逐像素存在 IntArray 里。 */
class Pixels(val w: Int, val h: Int, val argb: IntArray) {
    fun copy() = Pixels(w, h, argb.copyOf())
}
