/*
 * Refreshes the registry of a repository model, then fires a tag-pushed event using the reloaded
 * root model. If the registry, its root or its id is null, it stops without any refresh or event.
 */
package com.intellij.docker.utils

import com.intellij.docker.registry.DockerRepositoryModel
import com.intellij.docker.splitApi.registry.DockerRegistryEventCollector
import com.intellij.docker.splitApi.registry.toRegistryDto
import com.intellij.docker.view.registry.DockerRegistryProvider
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
fun refreshDockerRegistry(model: DockerRepositoryModel) {
  val registry = model.registry ?: return
  val registryProvider = DockerRegistryProvider.getProvider(registry)
  val rootModel = registryProvider.getRegistryRoot(registry) ?: return
  // The id is taken from the root read before refresh and reused in the event.
  val registryId = rootModel.registryId ?: return
  registryProvider.refresh(registry)
  // get new registry root model
  val newRegistryRootModel = registryProvider.getRegistryRoot(registry) ?: return
  DockerRegistryEventCollector.getInstance().fireTagPushed(registryId, newRegistryRootModel.toRegistryDto())
}
