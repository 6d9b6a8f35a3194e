/*
 * Shows the devcontainer build-context setup stage in a modal dialog for a project. Just before
 * display, the empty content pane gets a one-stage MultistagePanelContainer over the shared deploy
 * context. The stage's done and back callbacks close the dialog because no standard buttons are
 * shown.
 */
package com.intellij.clouds.docker.gateway.actions

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.clouds.docker.gateway.ui.stages.setup.DevcontainerSetupBuildContextStagePanel
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.gateway.api.GatewayConnectorView
import com.jetbrains.gateway.welcomeScreen.MultistagePanelContainer
import com.jetbrains.gateway.welcomeScreen.MultistagePanelDelegate
import javax.swing.JButton
import javax.swing.JComponent

internal class SetupContextDialog(private val context: DevcontainerDeployContext, private val project: Project) : DialogWrapper(project) {

  init {
    // DialogWrapper.init builds the dialog's components, so it runs before the window is sized to
    // 800 by 600.
    init()
    setSize(800, 600)
  }

  override fun createContentPaneBorder() = JBUI.Borders.empty()

  override fun createCenterPanel(): JComponent {
    return BorderLayoutPanel()
  }

  override fun beforeShowCallback() {
    // Clearing first means each show installs exactly one fresh view, and revalidate plus repaint
    // make Swing lay out and draw the swapped component.
    contentPanel.removeAll()
    val unattendedInstallerLinkComponent = SetupContextView().component
    unattendedInstallerLinkComponent.border = JBUI.Borders.empty()
    contentPanel.add(unattendedInstallerLinkComponent)
    contentPanel.revalidate()
    contentPanel.repaint()
  }

  /**
   * An empty panel replaces the OK and Cancel row.
   */
  override fun createButtonsPanel(buttons: MutableList<out JButton>) = NonOpaquePanel()

  private inner class SetupContextView
    : GatewayConnectorView,
    MultistagePanelDelegate<DevcontainerDeployContext> {

    // The stage panel's lifetime ends when the dialog's disposable is disposed.
    override val component = MultistagePanelContainer(
      listOf(
        DevcontainerSetupBuildContextStagePanel(createLifetime(disposable), project)
      ),
      context,
      this
    )

    override fun onMultistagePanelDone(context: DevcontainerDeployContext) {
      // 0 is DialogWrapper's OK exit code, while back closes with 1, its cancel code.
      close(0)
    }

    override fun onMultistagePanelBack(context: DevcontainerDeployContext) {
      close(1)
    }
  }
}
