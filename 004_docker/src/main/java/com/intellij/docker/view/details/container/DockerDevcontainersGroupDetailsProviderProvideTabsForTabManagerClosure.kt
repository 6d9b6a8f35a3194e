/*
 * Builds the dashboard tab for a group of devcontainers, using the same scrollable list bound to
 * the provider's shared containers model. Each row shows the status icon and the container name as
 * a link. When the agent container can be read as a devcontainer, the row adds that devcontainer's
 * name in bold parentheses and greyed text describing what it was created from. onRefreshTab
 * refills the model from the provider's container collection.
 */
package com.intellij.docker.view.details.container

import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.devcontainers.getCreatedFromPresentableText
import com.intellij.docker.agent.devcontainers.getPresentableName
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.ui.utils.asNlsSafe
import com.intellij.docker.ui.utils.select
import com.intellij.docker.view.details.DockerAbstractDashboardTab
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.ui.SimpleTextAttributes

class DockerDevcontainersGroupDetailsProviderProvideTabsForTabManagerClosure(tabManager: DockerTabManager,
                                                                             private val provider: DockerDevcontainersGroupDetailsProvider,
                                                                             group: DockerGroupRuntime.DevcontainersGroup) : DockerAbstractDashboardTab<DockerGroupRuntime.DevcontainersGroup>(tabManager, group) {
  override fun createScaffold() = Scaffold {
    scrollableSegment {
      segment(provider.myContainersModel) {
        setCellRenderer { container: DockerApplicationRuntime ->
          icon = container.status.icon
          append(container.presentableName, SimpleTextAttributes.LINK_ATTRIBUTES) {
            select(container)
          }
          // If the agent container cannot be read as a devcontainer, an error is logged and
          // returning from the lambda ends only this cell, so the row keeps just its icon and name
          // link.
          val devcontainer = Devcontainer.asDevcontainer(container.agentContainer)
          if (devcontainer == null) {
            DockerDevcontainersGroupDetailsProvider.logger.error("${container.presentableName} is not devcontainer")
            return@setCellRenderer
          }
          val devcontainerName = devcontainer.getPresentableName()
          // The name and the created-from text are added independently; a devcontainer with a path
          // but no name shows the greyed path right after the link.
          if (devcontainerName != null) {
            appendSpace()
            append("(${devcontainerName})", SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
          }
          val devContainerPath = devcontainer.getCreatedFromPresentableText()
          if (devContainerPath != null) {
            appendSpace()
            append(devContainerPath.asNlsSafe(), SimpleTextAttributes.GRAYED_ATTRIBUTES)
          }
        }
      }
    }
  }

  override fun onRefreshTab(selected: Boolean) {
    // Clear then addAll swaps in the provider's current containers in one pass; the selected
    // argument is ignored.
    provider.myContainersModel.clear()
    provider.myContainersModel.addAll(provider.myContainers)
  }
}
