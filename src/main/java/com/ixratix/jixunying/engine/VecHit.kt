package com.ixratix.jixunying.engine

/** 一次检索命中：条目 + 相似度分。 */
class VecHit(val entry: VecEntry, val score: Double)
