package com.intellij.docker.registry

/** Whether two registry configurations name the same registry, provider, account and password. */
internal fun isConfigEqual(first: DockerRegistryConfiguration, second: DockerRegistryConfiguration): Boolean =
  first.name == second.name &&
  first.registryProviderId == second.registryProviderId &&
  first.address == second.address &&
  first.username == second.username &&
  first.passwordSafe == second.passwordSafe
