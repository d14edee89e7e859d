/*
 * Holds one message piece: a role, its text and attached image strings.
 */
package com.ixratix.jixunying.engine

internal data class Part(val role: String, val text: String, val images: List<String>)
