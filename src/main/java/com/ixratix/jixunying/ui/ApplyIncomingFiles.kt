package com.ixratix.jixunying.ui

import androidx.compose.runtime.State

/** 采纳从系统分享入的文件，交给 incoming 后清除。 */
fun applyIncomingFiles(ctl: AppController, platform: Platform, incomingFiles: State<List<PickedFile>>) { if (incomingFiles.value.isNotEmpty()) { ctl.incoming = Incoming(incomingFiles.value); platform.clearIncoming() } }
