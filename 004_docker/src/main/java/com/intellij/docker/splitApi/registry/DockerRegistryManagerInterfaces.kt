package com.intellij.docker.splitApi.registry

import com.intellij.docker.registry.node.presentation.DockerRegistryRootInterface

/** The configured registries as the registries view shows them. */
interface DockerRegistryManagerInterface {
  fun getDockerRegistryPresentations(): List<DockerRegistryRootInterface>
}

/** Where the registries view finds the registry manager (the back-end's own, in a monolith). */
interface DockerRegistryManagerProxy {
  /**
   * Every caller goes through this, so the views never depend on which side owns the manager.
   */
  fun getManager(): DockerRegistryManagerInterface
}

/** What the registry actions need to know: pulling is offered only when there is a Docker connection to pull into. */
interface DockerRegistryActionUtilsInterface {
  /**
   * Zero means there is no connection to pull into.
   */
  fun getDockerServersCount(): Int
}
