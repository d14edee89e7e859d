/*
 * Holds fixed composable lambdas, each showing one Chinese label, one 18dp rounded icon or a short
 * message, to be passed as slot content for the sidebar's list, menus and dialog buttons. Because
 * they are vals of an object, each lambda is built once and the same instance is reused on every
 * recomposition.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, state-free composable contents for the sidebar's list, menus and dialogs.
internal object ComposableSingletonsSidebar {
  /**
   * Header for results whose chat text matched; the LazyItemScope receiver means it can only be
   * emitted as a lazy list item.
   */
  val chatContentMatchesHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "聊天内容里找到",
      modifier = Modifier.padding(start = 10.dp, top = 12.dp, bottom = 4.dp),
      color = Ext.c.subtle,
      style = MaterialTheme.typography.labelSmall
    )
  }
  /**
   * The RowScope receiver matches the content slot of Material3 buttons, so these labels plug
   * straight into a button.
   */
  val archiveActionLabel: @Composable RowScope.() -> Unit = {
    Text("归档")
  }
  /**
   * The error color marks this as a destructive action, unlike the neutral archive label above.
   */
  val deleteActionLabel: @Composable RowScope.() -> Unit = {
    Text("删除", color = MaterialTheme.colorScheme.error)
  }
  val cancelActionLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
  }
  /**
   * Same text as cancelActionLabel, but kept as its own val so the bulk-delete dialog can change
   * without affecting other dialogs.
   */
  val bulkDeleteCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
  }
  val bulkDeleteConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("删除")
  }
  /**
   * Warns that the chats and attachments of the selected conversations are removed from the
   * computer and cannot be restored.
   */
  val bulkDeleteMessage: @Composable ColumnScope.() -> Unit = {
    Text(
      "这几个对话的聊天记录和附件会从电脑上删除，不能恢复。",
      style = MaterialTheme.typography.bodyMedium
    )
  }
  val renameMenuText: @Composable () -> Unit = {
    Text("重命名")
  }
  /**
   * A null content description makes accessibility services treat the icon as decorative.
   */
  val renameMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Edit, null, Modifier.size(18.dp))
  }
  val deleteMenuText: @Composable () -> Unit = {
    Text("删除", color = MaterialTheme.colorScheme.error)
  }
  /**
   * Tinted with the error color to match deleteMenuText.
   */
  val deleteMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Delete, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
  }
  val renameCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
  }
  val renameSaveLabel: @Composable RowScope.() -> Unit = {
    Text("保存")
  }
  val deleteCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
  }
  val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("删除")
  }
  /**
   * Nothing in this object pairs a text label with the pin icon.
   */
  val pinMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.PushPin, null, Modifier.size(18.dp))
  }
  /**
   * Same icon and text as renameMenuIcon and renameMenuText, kept separate so the two menus can
   * diverge.
   */
  val conversationRenameIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Edit, null, Modifier.size(18.dp))
  }
  val conversationRenameText: @Composable () -> Unit = {
    Text("重命名")
  }
  val multiSelectIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Check, null, Modifier.size(18.dp))
  }
  val multiSelectText: @Composable () -> Unit = {
    Text("多选")
  }
  val exportMarkdownText: @Composable () -> Unit = {
    Text("导出成 Markdown")
  }
  val exportMarkdownIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Download, null, Modifier.size(18.dp))
  }
  val sendToComputerText: @Composable () -> Unit = {
    Text("发给电脑")
  }
  val sendToComputerIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Computer, null, Modifier.size(18.dp))
  }
  val archiveMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Archive, null, Modifier.size(18.dp))
  }
  val conversationDeleteText: @Composable () -> Unit = {
    Text("删除", color = MaterialTheme.colorScheme.error)
  }
  /**
   * Destructive styling again: the error tint matches conversationDeleteText.
   */
  val conversationDeleteIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Delete, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
  }
  val conversationRenameCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
  }
  val conversationRenameSaveLabel: @Composable RowScope.() -> Unit = {
    Text("保存")
  }
  val conversationDeleteCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
  }
  val conversationDeleteConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("删除")
  }
  /**
   * Cancel and confirm labels for a dialog whose confirm button reads "start".
   */
  val startCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
  }
  val startConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("开始")
  }
}
