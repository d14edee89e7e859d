/*
 * Calls the suspending block directly and adds no handling around it.
 */
package com.ixratix.jixunying.engine

private suspend fun guardBlock(block: suspend () -> Unit) = block()
