/*
 * Access level of a Code message; canAct is true only for FULL and PHONE.
 */
package com.ixratix.jixunying.ui

// 一条 Code 消息能不能操作。
enum class CodeAccess {
    FULL,
    PHONE,
    LOCKED,
    NO_LOCAL;
    val canAct: Boolean get() = this == FULL || this == PHONE
}
