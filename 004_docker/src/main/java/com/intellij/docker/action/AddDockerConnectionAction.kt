/*
 * Starts creating a Docker connection: behind a registry flag it shows a popup of container
 * management tools, otherwise it opens the connection settings dialog directly with no tool
 * chosen.
 */
package com.intellij.docker.action

import com.intellij.docker.DockerCloudType
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.registry.Registry
import com.intellij.remoteServer.CloudBundle

class AddDockerConnectionAction: DumbAwareAction() {

  override fun update(e: AnActionEvent) {
    // In the Find Action list the label names the cloud type, so it reads clearly out of menu
    // context; elsewhere the shorter bundled title is used.
    if (e.place == "GoToAction") {
      e.presentation.setText(CloudBundle.messagePointer("new.cloud.connection.configurable.title", DockerCloudType.getInstance().presentableName))
    }
    else {
      e.presentation.setText(DockerBundle.message("AddDockerConnectionAction.title"))
    }
  }

  /**
   * update only sets presentation text, so it can run on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    if (Registry.`is`("use.new.container.management.tools.ui")) {
      val popup = JBPopupFactory.getInstance().createActionGroupPopup(DockerBundle.message("AddContainerManagementToolActionGroup.text"),
                                                                      AddContainerManagementToolActionGroup(),
                                                                      e.dataContext,
                                                                      null, false)
      val project = e.project
      // With no project the popup is placed from the data context instead of being centered in a
      // project window.
      if (project == null) {
        popup.showInBestPositionFor(e.dataContext)
      }
      else {
        popup.showCenteredInCurrentWindow(project)
      }
    }
    else {
      // Passing null opens the dialog without a preselected tool.
      doAddContainerToolConfiguration(e, null)
    }

  }

}
