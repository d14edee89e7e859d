/*
 * Private composables, each emitting one fixed Text button label; the RowScope receiver matches
 * the content slot of Material3 buttons, and being private they are callable only within this
 * file.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable private fun RowScope.retryButtonText() { Text("重新检查") }

@Composable private fun RowScope.retryButtonText2() { Text("重新检查") }

@Composable private fun RowScope.loginGitHubButtonText() { Text("登录 GitHub") }

@Composable private fun RowScope.downloadGhButtonText() { Text("下载 gh") }

/**
 * Only label here with a set color: the theme's error color marks deletion as destructive.
 */
@Composable private fun RowScope.deleteButtonText() { Text("删掉", color = MaterialTheme.colorScheme.error) }

@Composable private fun RowScope.testConnectionButtonText() { Text("测试连接") }

@Composable private fun RowScope.addButtonText() { Text("加上") }
