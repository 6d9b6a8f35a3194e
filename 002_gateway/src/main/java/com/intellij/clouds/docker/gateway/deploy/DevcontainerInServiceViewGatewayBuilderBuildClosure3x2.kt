/*
 * Shows a modal dialog before a devcontainer connection proceeds, picking a multistage panel
 * dialog or a backend selection dialog by a registry flag. Cancelling throws, which ends the
 * suspending caller, and only the backend selection path writes a chosen IDE into the builder's
 * context.
 */
package com.intellij.clouds.docker.gateway.deploy

import com.intellij.clouds.docker.gateway.DockerHighLevelHostAccessor
import com.intellij.clouds.docker.gateway.ui.backendSelection.DevcontainerBackendSelectionDialog
import com.intellij.clouds.docker.gateway.ui.stages.DevcontainerLocateRemoteProjectPanel
import com.intellij.clouds.docker.gateway.ui.utils.DevcontainersMultistagePanelDialog
import com.intellij.clouds.docker.gateway.utils.withSpecifiedIde
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import kotlinx.coroutines.CoroutineScope

internal class DevcontainerInServiceViewGatewayBuilderBuildClosure3x2(
  private val builder: DevcontainerInServiceViewGatewayBuilder,
  private val hostAccessor: DockerHighLevelHostAccessor,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val dialog: DialogWrapper =
      if (Registry.`is`("devcontainers.use.separate.project.panel")) {
        // Created before the dialog so the panel can take it, then registered under the dialog's
        // disposable so it is released along with the dialog.
        val dialogDisposable = Disposer.newDisposable()
        DevcontainersMultistagePanelDialog(
          builder.project,
          builder.context,
          listOf(
            DevcontainerLocateRemoteProjectPanel(dialogDisposable)
          )
        ).also {
          // the panel's disposable lives as long as the dialog
          Disposer.register(it.getDisposable(), dialogDisposable)
        }
      } else DevcontainerBackendSelectionDialog(
        builder.project,
        scope,
        hostAccessor,
      )

    // showAndGet is false when the dialog closes without OK; error then throws
    // IllegalStateException before the context is updated.
    if (!writeIntentReadAction { dialog.showAndGet() }) error("Interrupted by user")

    // The multistage path does not call withSpecifiedIde here.
    if (dialog is DevcontainerBackendSelectionDialog) {
      builder.context.withSpecifiedIde(dialog.selectedIde)
    }
  }
}
