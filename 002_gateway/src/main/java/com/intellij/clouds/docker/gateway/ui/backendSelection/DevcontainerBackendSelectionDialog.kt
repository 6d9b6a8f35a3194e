package com.intellij.clouds.docker.gateway.ui.backendSelection

import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.clouds.docker.gateway.DockerHighLevelHostAccessor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.gateway.ssh.IdeWithStatus
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Asks which backend IDE to run in the built dev container; the choices are loaded from it while the dialog shows. */
internal class DevcontainerBackendSelectionDialog(project: Project, scope: CoroutineScope, hostAccessor: DockerHighLevelHostAccessor) :
  DialogWrapper(project) {
  /**
   * Built during construction, before init() below, which creates the center panel from it.
   */
  private val selection = DevcontainerBackendSelectionComponent()

  /** The chosen IDE; read after OK. */
  val selectedIde: IdeWithStatus get() = selection.getSelectedIde()

  init {
    title = DockerGatewayBundle.message("DevcontainerBackendSelectionDialog.title")
    init()
    // Loading runs in the caller's scope, so it doesn't block the dialog; it ends with that scope,
    // not with the dialog.
    scope.launch { selection.awaitInitialization(hostAccessor, hostAccessor.executor.devcontainer) }
  }

  override fun createCenterPanel(): JComponent = panel { selection.installTo(this) }
}
