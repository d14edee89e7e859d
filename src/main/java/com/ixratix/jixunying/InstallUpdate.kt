/*
 * Hands a downloaded APK to the system installer and returns null on success or a user-facing
 * message on failure. It checks the file first, then the unknown-sources permission, and only then
 * builds a content URI and launches the installer.
 */
package com.ixratix.jixunying

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

internal class InstallUpdate(
    private val path: String,
    private val kind: String,
    private val activity: MainActivity
) {
    operator fun invoke(): String? {
        val file = File(path)
        // Any kind other than "apk" gets the same message as a missing file.
        if (kind != "apk" || !file.isFile) return "安装包不见了，重新下载一次"
        val pm = activity.packageManager
        // Without the permission it opens the settings screen and returns a message, so the user
        // must invoke this again after granting it.
        if (!pm.canRequestPackageInstalls()) {
            runCatching {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
            }
            return "先在打开的页面里允许 AI集训营「安装未知应用」，回来再点一次「安装」"
        }
        return runCatching {
            // The authority must match a FileProvider the app configures; otherwise getUriForFile
            // throws and the error text is returned.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
            activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                    )
            )
        }.exceptionOrNull()?.let { "打不开系统的安装界面：${it.message}" }
    }
}
