/*
 * Declares the services the Compose UI asks of its host platform: files and folders, preferences,
 * clipboard, audio recording and playback, notifications, system screens, updates and QR scanning.
 * The UI reaches it through LocalPlatform. Two MutableStateFlow fields carry requests from the
 * platform into the UI: files shared in, and a conversation to open. Whoever handles them calls
 * the matching clear method, which resets the flow to an empty list or null. The suspend methods
 * wait on the user or on I/O. Most use null or false to mean nothing was produced, but
 * startRecording and installUpdate return a message, and their null means it worked.
 */
package com.ixratix.jixunying.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.ImageBitmap
import com.ixratix.jixunying.client.Backend
import kotlinx.coroutines.flow.MutableStateFlow

/** 界面向所在平台要的本事：文件、偏好、录音放音、通知、系统页面。手机上由 MainActivityPlatform 实现。 */
interface Platform {
    val isDesktop: Boolean
    val deviceName: String
    val inForeground: Boolean
    val canPlayAudio: Boolean
    val canOpenAppSettings: Boolean
    /** 从系统分享进来的文件，App 收下后清空。 */
    val incomingFiles: MutableStateFlow<List<PickedFile>>
    /** 通知点进来要打开的会话。 */
    val openConvRequest: MutableStateFlow<String?>
    fun clearIncoming() { incomingFiles.value = emptyList() }
    fun clearOpenConvRequest() { openConvRequest.value = null }

    @Composable fun BackHandler(enabled: Boolean, onBack: () -> Unit)
    /** 有平台自己的浮层开着（Escape 先交给它）。 */
    fun overlayOpen(): Boolean

    fun getPref(key: String): String?
    /** value 为 null 即删掉这项。 */
    fun setPref(key: String, value: String?)
    fun log(tag: String, text: String)
    fun notify(key: String, title: String, text: String, convId: String)
    fun openUrl(url: String)
    fun openFile(path: String): Boolean
    fun openAppSettings()
    fun fileExists(path: String): Boolean
    fun decodeImage(bytes: ByteArray): ImageBitmap?
    fun clipboardHasFiles(): Boolean
    suspend fun clipboardFiles(): List<PickedFile>

    suspend fun pickFiles(imagesOnly: Boolean): List<PickedFile>
    suspend fun pickFolder(title: String): String?
    /** 让用户选个地方存下；存好返回 true。 */
    suspend fun saveFile(name: String, bytes: ByteArray): Boolean
    /** 落进缓存目录，返回本机路径。 */
    suspend fun cacheFile(name: String, bytes: ByteArray): String?
    suspend fun videoThumb(path: String): ImageBitmap?
    /** 转成本机播放器放得了的一份，返回新路径；转不了为 null。 */
    suspend fun playableCopy(path: String): String?
    suspend fun shareMedia(id: String, name: String, mime: String, backend: Backend)
    /** 交给系统安装；返回要提示用户的话，null 为已交出。 */
    suspend fun installUpdate(path: String, kind: String, version: String): String?
    suspend fun scanQr(): String?

    suspend fun playWav(bytes: ByteArray)
    /** 开始录音；返回错误提示，null 为已开始。 */
    suspend fun startRecording(): String?
    /** 停止录音，返回 WAV（没录到为 null）。 */
    suspend fun stopRecording(): ByteArray?
    fun cancelRecording()
}

/**
 * There is no default value: reading LocalPlatform with no provider above the reader runs this
 * lambda and throws.
 */
val LocalPlatform = staticCompositionLocalOf<Platform> { error("没有提供 Platform") }
