package com.ixratix.jixunying.ui

import androidx.compose.runtime.Composable

// 一行 Code：用 key 标识，content 为这一行的内容
internal class CodeRow(val key: String, val content: @Composable () -> Unit)
