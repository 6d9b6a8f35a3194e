/*
 * Wraps one container management tool as a menu action that takes the tool's name and icon and,
 * when clicked, starts adding a connection preset to that tool.
 */
package com.intellij.docker.action

import com.intellij.docker.settings.ContainerManagementTool
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.project.DumbAwareAction

internal class AddContainerManagementToolAction(val containerManagementTool: ContainerManagementTool) : DumbAwareAction(containerManagementTool::name, containerManagementTool.icon) {

  init {
    // Beta tools get a second beta badge beside their icon, set once on the template presentation.
    if (containerManagementTool is ContainerManagementTool.Beta) {
      templatePresentation.putClientProperty(ActionUtil.SECONDARY_ICON, AllIcons.General.Beta)
    }
  }

  override fun actionPerformed(e: AnActionEvent) = doAddContainerToolConfiguration(e, containerManagementTool)

}
