package com.ixratix.jixunying.engine.wolf

/**
 * 引擎跑到这里停下，等放行后才继续。
 */
interface WolfGate {
    /**
     * @param label 要过的是哪道界，用人话说
     */
    suspend fun before(label: String)
}
