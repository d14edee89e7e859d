package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receiver means this is callable only inside row content, such as a Button's content
 * lambda.
 */
@Composable private fun RowScope.retryButtonText() { Text("重新检查") }

@Composable private fun RowScope.copyButtonText() { Text("复制") }

@Composable private fun RowScope.openClaudeLoginButtonText() { Text("打开 Claude Code 登录") }

@Composable private fun RowScope.retryCheckButtonText() { Text("重新检查") }

@Composable private fun RowScope.officialNotesButtonText() { Text("官方说明") }
