/*
 * The three outcomes of a decision: allow, widen or deny.
 */
package com.ixratix.jixunying.ui

enum class DecideKind { ALLOW, WIDEN, DENY }
