/*
 * Shows the wizard stages as a modal dialog whose own button row is hidden. The dialog is the
 * delegate of the stage container, so the container's done and back signals close it with the OK
 * or the cancel exit code.
 */
package com.intellij.clouds.docker.gateway.ui.utils

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.panels.NonOpaquePanel
import com.jetbrains.gateway.welcomeScreen.MultistagePanel
import com.jetbrains.gateway.welcomeScreen.MultistagePanelContainer
import com.jetbrains.gateway.welcomeScreen.MultistagePanelDelegate
import javax.swing.JButton
import javax.swing.JComponent

/** The given wizard stages in a dialog: finishing them is OK, going back out of the first one cancels. */
internal class DevcontainersMultistagePanelDialog(project: Project,
                                                  private val context: DevcontainerDeployContext,
                                                  private val panels: List<MultistagePanel<DevcontainerDeployContext>>) :
  DialogWrapper(project), MultistagePanelDelegate<DevcontainerDeployContext> {

  /**
   * Runs after the constructor properties are set, so the createCenterPanel call made by
   * DialogWrapper's init sees context and panels.
   */
  init {
    init()
  }

  override fun createCenterPanel(): JComponent = MultistagePanelContainer(panels, context, this)

  /** The stages have their own buttons. */
  override fun createButtonsPanel(buttons: MutableList<out JButton>) = NonOpaquePanel()

  /**
   * Closing with OK_EXIT_CODE makes showAndGet return true; the cancel code below makes it return
   * false.
   */
  override fun onMultistagePanelDone(context: DevcontainerDeployContext) = close(OK_EXIT_CODE)

  override fun onMultistagePanelBack(context: DevcontainerDeployContext) = close(CANCEL_EXIT_CODE)
}
