/*
 * Enabled whenever a project is open, this action creates a deploy context with no server chosen
 * yet, lets the user fill it in through SetupContextDialog, and builds the dev container in the
 * service view only if the dialog is confirmed.
 */
package com.intellij.clouds.docker.gateway.actions

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.clouds.docker.gateway.deploy.DevcontainerInServiceViewBuilder
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

class DevcontainerCreateAction : DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // Update only reads e.project, so it can run on a background thread.
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val context = DevcontainerDeployContext.createForUnknownServer()
    // A cancelled dialog ends the action here, so nothing is built.
    if (!SetupContextDialog(context, project).showAndGet()) return
    DevcontainerInServiceViewBuilder.build(project, context)
  }

}
