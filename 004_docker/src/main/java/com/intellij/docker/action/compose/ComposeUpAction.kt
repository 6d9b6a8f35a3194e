/*
 * Builds the run popup for a compose node in the services view. update sets a start-service icon
 * and label for a single service, and a deploy icon and label for anything else. getChildren fills
 * the popup from createActions, which resolves the project and the target runtime and builds a
 * run-configuration helper for the default run executor. It then asks DockerComposeServiceActions
 * for actions bound to the runtime's compose file and server. Any missing piece, or an empty
 * action list, yields null, and the popup then falls back to the base group's children.
 */
package com.intellij.docker.action.compose

import com.intellij.docker.DockerRunConfigurationCreator
import com.intellij.docker.action.MaybeSingeActionPopupGroup
import com.intellij.docker.compose.DockerComposeServiceActions
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.ComposeApplicationRuntime
import com.intellij.docker.runtimes.ComposeServiceRuntime
import com.intellij.docker.runtimes.DockerRuntimeBase
import com.intellij.docker.runtimes.isContainsContainers
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.platform.clouds.CloudsBundle
import com.intellij.util.containers.nullize

/**
 * Offers run actions for a single compose service, or for all services of a compose application.
 */
internal class ComposeUpAction : MaybeSingeActionPopupGroup() {

  override fun update(e: AnActionEvent) {
    super.update(e)
    val runtime = ServiceViewActionUtils.getTarget(e, DockerRuntimeBase::class.java) as? DockerRuntimeBase
    if (runtime is ComposeServiceRuntime) {
      e.presentation.icon = AllIcons.Actions.Execute
      e.presentation.text = DockerBundle.message("action.Docker.RemoteServers.StartComposeService.text")
    }
    else {
      e.presentation.icon = AllIcons.Nodes.Deploy
      e.presentation.text = CloudsBundle.message("action.Servers.Deploy.text")
    }
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    // A null event skips createActions and asks the base class for its children with null.
    return createActions(e ?: return super.getChildren(null)) ?: super.getChildren(e)
  }

  private fun createActions(event: AnActionEvent): Array<AnAction>? {
    val project = event.project ?: return null

    val runtime = ServiceViewActionUtils.getTarget(event, DockerRuntimeBase::class.java) as? DockerRuntimeBase ?: return null
    val helper = DockerRunConfigurationCreator(project, DefaultRunExecutor.getRunExecutorInstance())

    val file = runtime.computeVirtualFile()
    val server = runtime.context.server

    if (runtime is ComposeServiceRuntime) {
      return when {
        // Single-service actions are offered only when the service has no containers yet and its
        // compose file resolves. nullize turns an empty list into null.
        !runtime.isContainsContainers && file != null ->
          DockerComposeServiceActions.ForSingleService(runtime.serviceName, helper, file, server).createActions()
            .nullize()?.toTypedArray()
        else -> null
      }
    }
    else if (runtime is ComposeApplicationRuntime && runtime.isValidRuntime() && file != null) {
        // This branch is reached only for a valid application runtime whose compose file resolves,
        // and it covers all of its services.
        return DockerComposeServiceActions.ForAllServices(helper, file, server).createActions().nullize()?.toTypedArray()
      }

    return null
  }
}
