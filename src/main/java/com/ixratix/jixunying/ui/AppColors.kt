/*
 * Ext.c returns the ExtraColors currently provided through LocalExtra; it can only be read inside
 * composition.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.Composable

object Ext { val c: ExtraColors @Composable get() = LocalExtra.current }
