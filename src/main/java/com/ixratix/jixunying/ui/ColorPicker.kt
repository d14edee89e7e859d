/*
 * Two private RowScope composables, each emitting one fixed Text label, usable as button content
 * within this file.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable private fun RowScope.cancelButtonText() { Text("取消") }

@Composable private fun RowScope.useColorButtonText() { Text("用这个颜色") }
