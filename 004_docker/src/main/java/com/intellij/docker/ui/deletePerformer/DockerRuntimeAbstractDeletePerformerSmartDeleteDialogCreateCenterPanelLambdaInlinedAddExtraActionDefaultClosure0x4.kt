/*
 * Toolbar action for the smart delete dialog that unchecks every node that is currently checked,
 * then repaints the tree.
 */
package com.intellij.docker.ui.deletePerformer

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

import javax.swing.Icon

internal class DockerRuntimeAbstractDeletePerformerSmartDeleteDialogCreateCenterPanelLambdaInlinedAddExtraActionDefaultClosure0x4(
  text: String?,
  description: String?,
  icon: Icon?,
  private val dialog: DockerRuntimeAbstractDeletePerformer.SmartDeleteDialog,
) : DumbAwareAction(text, description, icon) {

  override fun actionPerformed(e: AnActionEvent) {
    // If no node is checked, the loop does nothing and only the repaint runs.
    for (node in dialog.findCheckedNodes()) {
      node.setChecked(false)
    }
    // The tree is repainted once after the loop, so every changed checkbox is redrawn together.
    dialog.myTree.repaint()
  }

}
