/*
 * Base for actions on one Docker image in the Services view. The action is enabled and visible
 * only while the selected target resolves to a DockerImageRuntime. Performing it passes that
 * runtime to the subclass's doPerformAction, and updates run on a background thread.
 */
package com.intellij.docker.action.images

import com.intellij.docker.action.DockerRuntimeAsyncAction
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

abstract class ImageActionBase : DockerRuntimeAsyncAction() {
  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    // The target is resolved again here, and if no image is selected the action does nothing.
    val runtime = ServiceViewActionUtils.getTarget(e, DockerImageRuntime::class.java) ?: return
    doPerformAction(e, runtime)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  protected abstract suspend fun doPerformAction(e: AnActionEvent, runtime: DockerImageRuntime)

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = ServiceViewActionUtils.getTarget(e, DockerImageRuntime::class.java) != null
  }
}
