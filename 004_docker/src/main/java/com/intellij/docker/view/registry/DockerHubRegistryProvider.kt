/*
 * Describes the Docker Hub registry provider. Its configurator passes a fixed default address and
 * marks it not editable. Its registry root builds the Docker Hub model from an HTTP executor and
 * the user data. Authentication is pointed at a separate fixed host.
 */
package com.intellij.docker.view.registry

import com.intellij.docker.agent.registry.model.dockerHubRegistry
import com.intellij.docker.agent.util.HttpRequestExecutor
import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.docker.utils.userdata
import com.intellij.docker.view.registry.node.DockerRegistryRoot
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class DockerHubRegistryProvider : DockerRegistryProvider() {
  override val registryName: String
    get() = "Docker Hub"
  override val id: String
    get() = "DockerHubRegistryProvider"

  override fun createConfigurator(): Configurator {
    return Configurator.Default(
      isAddressEditable = false,
      defaultAddress = "registry-1.docker.io"
    )
  }

  override fun doGetRegistryRoot(registry: DockerRegistryConfiguration): DockerRegistryRoot {
    // Unlike the GitLab provider, registry.address is not passed; the Docker Hub model receives
    // only the executor and user data.
    return DockerRegistryRoot(registry) { executor: HttpRequestExecutor -> dockerHubRegistry(executor, registry.userdata()) }
  }

  /**
   * The registryAddress argument is ignored, so every call returns the same auth host whatever
   * address is configured.
   */
  override fun getAuthServerAddress(registryAddress: String?): String {
    return "index.docker.io"
  }
}
