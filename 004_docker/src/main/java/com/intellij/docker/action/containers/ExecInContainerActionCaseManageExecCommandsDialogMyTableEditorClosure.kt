package com.intellij.docker.action.containers

import com.intellij.docker.settings.ExecCommand
import com.intellij.util.ui.ColumnInfo

/** The one column of the manage-commands table: the command text, edited in place. */
internal class ExecInContainerActionCaseManageExecCommandsDialogMyTableEditorClosure(title: String) : ColumnInfo<ExecCommand, String>(title) {
  override fun valueOf(item: ExecCommand): String = item.command

  /**
   * Every row is editable.
   */
  override fun isCellEditable(item: ExecCommand): Boolean = true

  override fun setValue(item: ExecCommand, value: String) {
    // Writes straight into the row's ExecCommand object.
    item.command = value
  }
}
