/*
 * Asks the user for a scale number, prefilled with 1, and scales the selected compose service to
 * it.
 */
package com.intellij.docker.action.compose

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.ComposeServiceRuntime
import com.intellij.openapi.ui.Messages

internal class ComposeScaleAction : ComposeServiceActionBase(false) {
  override suspend fun doActionPerformed(serviceRuntime: ComposeServiceRuntime) {
    val message = DockerBundle.message("ComposeScaleAction.Dialog.message")
    val title = DockerBundle.message("ComposeScaleAction.Dialog.title")
    // The dialog gives null when it is cancelled, so the action returns without scaling.
    val scaleNumber = Messages.showInputDialog(message, title, null, "1", ComposeScaleActionDoActionPerformedScaleNumberClosure()) ?: return
    serviceRuntime.scaleService(scaleNumber.toInt())
  }
}
