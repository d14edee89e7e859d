package com.ixratix.jixunying.engine

/** 记忆的记录与召回。 */
object Recorder {
    /** 召回的一段记忆：拼好的文字，和用到的记忆 id（用过要记一笔）。 */
    class Recalled(val text: String, val ids: List<String>)
}
