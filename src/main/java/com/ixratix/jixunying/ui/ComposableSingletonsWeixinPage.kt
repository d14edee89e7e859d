/*
 * Holds fixed Compose content lambdas for a WeChat-binding page as fields of one object. The
 * RowScope lambdas are short labels for row slots such as buttons: submit, cancel, unbind, save,
 * and open system settings. The ColumnScope lambdas stack multi-line notices. Each is a @JvmField
 * var, so Java sees a plain static-style field and the same lambda instance is read until someone
 * reassigns it.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Suppress("unused")
internal object ComposableSingletonsWeixinPage {
  @JvmField
  var submitText:  @Composable() (RowScope.() -> Unit) = 
    @Composable {
        Text("提交" )
    }


  @JvmField
  var usageNotes:  @Composable() (ColumnScope.() -> Unit) = 
    @Composable {
        // A title, a 4dp spacer, then every bullet in a single Text. The bullets are split by
        // "\n". The last two literals join without "\n", so they render as one bullet.
        Text("在微信里怎么用", style = androidx.compose.material3.MaterialTheme.typography.titleSmall)
        androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(4.dp))
        Text(
            "· 直接发文字、图片、文件（PDF、Word、Excel、PPT 等），AI 会读；语音用微信转好的文字。\n" +
                "· 说「画一张……」，画好的图会发回微信。\n" +
                "· 发「/新对话」开始一个新话题，发「/帮助」看说明。\n" +
                "· 每个微信联系人在接的那台设备上有一个「微信对话」，在那里也能看、能接着聊。\n" +
                "· 电脑开着 AI集训营 就由电脑答；电脑关了，开着微信助理的手机接着答（手机上的 AI集训营 要开着，在后台也行）。" +
                "两边都关着，微信里就没有回复。",
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }


  @JvmField
  var cancelText:  @Composable() (RowScope.() -> Unit) = 
    @Composable {
        Text("取消" )
    }


  @JvmField
  var unbindText:  @Composable() (RowScope.() -> Unit) = 
    @Composable {
        Text("解除绑定" )
    }


  @JvmField
  var confirmUnbindText:  @Composable() (RowScope.() -> Unit) = 
    @Composable {
        // The confirm label is tinted with the theme's error color, while the other labels use the
        // default text color.
        Text("解除", color = androidx.compose.material3.MaterialTheme.colorScheme.error)
    }


  /**
   * This has the same text as cancelText but is a separate field, so reassigning one leaves the
   * other unchanged.
   */
  @JvmField
  var cancelBackupText:  @Composable() (RowScope.() -> Unit) = 
    @Composable {
        Text("取消" )
    }


  @JvmField
  var saveBackupText:  @Composable() (RowScope.() -> Unit) = 
    @Composable {
        Text("保存" )
    }


  @JvmField
  var noAssistantNotice:  @Composable() (ColumnScope.() -> Unit) = 
    @Composable {
        Text("这台设备没有接微信助理", style = androidx.compose.material3.MaterialTheme.typography.titleSmall)
        // The top padding stands in for usageNotes' Spacer. The color comes from Ext.c rather than
        // MaterialTheme's onSurfaceVariant.
        Text(
            "电脑上的 AI集训营：设置 → 微信，扫码绑定。如果这台手机已经配对电脑，可以在侧栏顶上切到电脑，在这里直接管理。",
            modifier = androidx.compose.ui.Modifier.padding(top = 4.dp),
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            color = Ext.c.subtle,
        )
    }


  @JvmField
  var openAppSettingsText:  @Composable() (RowScope.() -> Unit) = 
    @Composable {
        Text("打开这个应用的系统设置" )
    }


}
