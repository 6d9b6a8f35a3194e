/*
 * Builds the tool-choice menu from the container management tool extension point.
 */
package com.intellij.docker.action

import com.intellij.docker.settings.ContainerManagementTool
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

internal class AddContainerManagementToolActionGroup : ActionGroup(), DumbAware {

  override fun getChildren(e: AnActionEvent?): Array<out AnAction> {
    // The children are rebuilt on every call, one action per registered tool in extension order,
    // and the event is not consulted.
    return ContainerManagementTool.EP_NAME.extensionList
      .map(::AddContainerManagementToolAction)
      .toTypedArray()
  }

}
