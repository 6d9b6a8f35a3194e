/*
 * Declares a compact action group that adds entries to the Docker main service view, the
 * contributor that getContributorClass names.
 */
package com.intellij.docker.action

import com.intellij.docker.view.DockerMainServiceViewContributor
import com.intellij.execution.services.ServiceViewAddActionContributor
import com.intellij.openapi.actionSystem.DefaultCompactActionGroup

class DockerAddServiceActionGroup : DefaultCompactActionGroup(), ServiceViewAddActionContributor {
  init {
    // The group stays hidden while it holds no child actions.
    templatePresentation.setHideGroupIfEmpty(true)
  }

  override fun getContributorClass(): Class<*> {
    return DockerMainServiceViewContributor::class.java
  }
}
