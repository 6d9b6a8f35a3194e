/*
 * Deletes every container of the selected Compose service, after the user confirms in a yes/no
 * warning dialog.
 */
package com.intellij.docker.action.compose

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.ComposeServiceRuntime
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ui.Messages

/**
 * `Compose: Delete Service` action
 */
class ComposeDeleteServiceAction : ComposeServiceActionBase(true) {
  /**
   * The action is hidden in context menus; everywhere else, the base class decides.
   */
  override fun update(e: AnActionEvent) {
    if (e.isFromContextMenu) {
      e.presentation.setEnabledAndVisible(false)
    }
    else {
      super.update(e)
    }
  }

  override suspend fun doActionPerformed(serviceRuntime: ComposeServiceRuntime) {
    val containerCount = serviceRuntime.countOfContainers
    // A service without containers returns at once without a dialog, so the 0 branch in
    // getUserConfirmation is never reached from here.
    if (containerCount != 0) {
      val userConfirmation = getUserConfirmation(serviceRuntime.serviceName, containerCount)
      if (userConfirmation) {
        serviceRuntime.deleteAllContainers()
      }
    }
  }

  private fun getUserConfirmation(serviceName: String, containerCount: Int): Boolean {
    // Picks singular or plural wording: a count of 1 uses the "one" message, and a count of 3
    // passes 3 into the "many" message.
    val containersPiece = when (containerCount) {
      0 -> throw IllegalArgumentException()
      1 -> DockerBundle.message("DockerDeleteProvider.confirmation.container.one")
      else -> DockerBundle.message("DockerDeleteProvider.confirmation.container.many", containerCount)
    }
    val answer = Messages.showYesNoDialog(
      null,
      DockerBundle.message("ComposeDeleteServiceAction.confirmation", containersPiece, serviceName),
      DockerBundle.message("DockerDeleteProvider.confirmation.title"),
      Messages.getWarningIcon()
    )
    // Only an explicit YES confirms; NO or closing the dialog leaves the containers in place.
    return answer == Messages.YES
  }
}
