/*
 * Opens the run configuration editor for the deployment behind a Docker runtime selected in the
 * Services view. update and actionPerformed follow the same chain, from the selected runtime to
 * its deferred runtime and then its deployment task, so the action shows only when that chain ends
 * in a task. actionPerformed repeats every null check and does nothing if any link is missing or
 * there is no project.
 */
package com.intellij.docker.action

import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.runtimes.DockerRuntime.Companion.getDeferredRuntime
import com.intellij.docker.runtimes.DockerDeferredRuntime.Companion.getDeploymentTask
import com.intellij.execution.impl.RunDialog
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.remoteServer.CloudBundle

class DockerDeploymentEditConfigurationAction: DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    val presentation = e.presentation
    // The action is hidden, not merely disabled, when the target is not a Docker runtime or it has
    // no deferred deployment task.
    presentation.isEnabledAndVisible = (ServiceViewActionUtils.getTarget(e, DockerRuntime::class.java) as? DockerRuntime)
      ?.getDeferredRuntime()?.getDeploymentTask() != null
  }

  /**
   * update only inspects the selection, so it may run on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return

    val dockerRuntime = ServiceViewActionUtils.getTarget(e, DockerRuntime::class.java) as? DockerRuntime ?: return
    val deployment = dockerRuntime.getDeferredRuntime()?.getDeploymentTask() ?: return
    val runnerAndConfigurationSettings = deployment.executionEnvironment.getRunnerAndConfigurationSettings()
    // If the execution environment carries no run configuration settings, no dialog is opened.
    runnerAndConfigurationSettings?.let {
      RunDialog.editConfiguration(project, it, CloudBundle.message("dialog.title.edit.deployment.configuration"));
    }
  }
}
