/*
 * Builds a do-nothing Platform as a java.lang.reflect.Proxy whose one handler answers by method
 * name first, then by return type. Each call makes its own two flows, which the handler hands out
 * but never writes, so incoming files stay empty and no conversation is asked open.
 */
package com.ixratix.jixunying.ui

import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.MutableStateFlow

/** A Platform for UI tests that does nothing: no prefs, no files, no sound; a phone unless [desktop]. */
fun quietPlatform(desktop: Boolean = false): Platform {
    val incoming = MutableStateFlow<List<PickedFile>>(emptyList())
    val openConv = MutableStateFlow<String?>(null)
    return Proxy.newProxyInstance(Platform::class.java.classLoader, arrayOf(Platform::class.java)) { self, m, args ->
        when (m.name) {
            "hashCode" -> System.identityHashCode(self)
            "equals" -> self === args?.get(0)
            "toString" -> "quietPlatform"
            "getIncomingFiles" -> incoming
            "getOpenConvRequest" -> openConv
            "getDeviceName" -> "测试机"
            "getInForeground" -> true
            "isDesktop", "getIsDesktop" -> desktop
            else -> when (m.returnType) {
                // A proxy that returns null for a primitive boolean throws NullPointerException,
                // so any unmatched Boolean method answers false.
                java.lang.Boolean.TYPE -> false
                java.lang.Void.TYPE -> null
                List::class.java -> emptyList<Any>()
                else -> if (m.name.startsWith("clear") || m.name == "BackHandler") Unit else null
            }
        }
    } as Platform
}
