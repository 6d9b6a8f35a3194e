/*
 * Backend proxy that is always enabled, returns the application DockerRegistryManager, and
 * supplies DockerServerEventCollector's instance as registry action utilities.
 */
package com.intellij.docker.splitApi.registry

import com.intellij.docker.registry.DockerRegistryManager

class BackendDockerRegistryManagerProxy : DockerRegistryManagerProxy {
  fun isEnabled() = true

  override fun getManager(): DockerRegistryManager = DockerRegistryManager.getInstance()

  fun getRegistryActionUtils(): DockerRegistryActionUtilsInterface {
    return DockerServerEventCollector.getInstance()
  }
}
