/*
 * Toolbar action for the smart delete dialog that collapses every node of the dialog's tree when
 * it is triggered.
 */
package com.intellij.docker.ui.deletePerformer

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.util.ui.tree.TreeUtil

import javax.swing.Icon

internal class DockerRuntimeAbstractDeletePerformerSmartDeleteDialogCreateCenterPanelLambdaInlinedAddExtraActionDefaultClosure0x2(
  text: String?,
  description: String?,
  icon: Icon?,
  private val dialog: DockerRuntimeAbstractDeletePerformer.SmartDeleteDialog,
) : DumbAwareAction(text, description, icon) {
  override fun actionPerformed(e: AnActionEvent) {
    // The action event is not used; only the dialog's myTree is collapsed.
    TreeUtil.collapseAll(dialog.myTree, true, -1)
  }
}
