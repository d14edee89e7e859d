/*
 * Six Code states, each carrying a short Chinese label string.
 */
package com.ixratix.jixunying.ui

enum class CodeStatus(val label: String) {
    NEW("还没有任务"), RUNNING("在跑"), WAITING("等你批准"),
    STOPPED("停下了"), DONE("做完"), ERROR("出错"),
}
