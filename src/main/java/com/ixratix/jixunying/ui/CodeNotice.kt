package com.ixratix.jixunying.ui

/**
 * One push notification; key is the dedup identity CodeNotifier checks.
 */
data class CodeNotice(val convId: String, val key: String, val title: String, val text: String)
