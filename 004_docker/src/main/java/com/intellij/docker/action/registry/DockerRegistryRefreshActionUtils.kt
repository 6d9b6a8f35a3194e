/*
 * Refreshes one Docker registry, found by its id, and then reports the refreshed registry tree to
 * event listeners along with the given project id.
 */
package com.intellij.docker.action.registry

import com.intellij.docker.splitApi.registry.DockerRegistryEventCollector
import com.intellij.docker.splitApi.registry.DockerRegistryLookup
import com.intellij.docker.splitApi.registry.toRegistryDto
import com.intellij.docker.view.registry.DockerRegistryProvider
import com.intellij.platform.project.ProjectId

object DockerRegistryRefreshActionUtils {
  fun executeDockerRegistryRefreshAction(registryId: String, projectId: ProjectId) {
    // Stops without refreshing or firing an event if no registry root matches the id or its
    // configuration is null.
    val configuration = DockerRegistryLookup.findDockerRegistryRootById(registryId)?.configuration ?: return
    val provider = DockerRegistryProvider.getProvider(configuration)
    provider.refresh(configuration)
    // The root is read only after refresh, so the event carries the refreshed state; if the
    // provider returns no root, no event is sent.
    val registryRoot = provider.getRegistryRoot(configuration) ?: return
    DockerRegistryEventCollector.getInstance().fireRegistryRefreshed(registryId, registryRoot.toRegistryDto(), projectId)
  }
}
