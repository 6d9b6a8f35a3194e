/*
 * Adapts the remote-project location step to devcontainer deployments: it is skipped in native
 * mode, and the project name comes from the devcontainer.
 */
package com.intellij.clouds.docker.gateway.ui.stages

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.clouds.docker.gateway.isNativeMode
import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.ui.TextFieldWithAutoCompletionWithBrowseButton
import com.jetbrains.gateway.ssh.panels.LocateRemoteProjectPanel
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class DevcontainerLocateRemoteProjectPanel(disposable: Disposable) : LocateRemoteProjectPanel<DevcontainerDeployContext>(disposable) {

  val supportsTerminal = false

  /**
   * The answer depends only on the context, so isForward has no effect in either direction.
   */
  override fun shouldSkip(context: DevcontainerDeployContext, isForward: Boolean): Boolean {
    return context.isNativeMode
  }

  /**
   * Leaves the given text field and validator unchanged.
   */
  protected fun setRemotePathTextFieldLater(textField: TextFieldWithAutoCompletionWithBrowseButton, foldersOnly: Boolean, validator: ComponentValidator) {
    // no-op
  }

  /**
   * Null when the context has no devcontainer.
   */
  override fun extractName(context: DevcontainerDeployContext): String? = context.devcontainer?.presentableName

}
