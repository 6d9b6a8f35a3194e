package com.intellij.docker.agent.devcontainers

/**
 * Ignores the given devcontainer and returns the dynamic properties it was created with.
 */
internal class DevcontainerStartClosure2(
  private val dynamicModel: DevcontainerJsonFileDynamicProperties,
) : suspend (Devcontainer) -> DevcontainerJsonFileDynamicProperties {
  /**
   * The argument is never read, so every call yields the same properties instance, whatever
   * devcontainer is passed.
   */
  override suspend fun invoke(devcontainerModel: Devcontainer): DevcontainerJsonFileDynamicProperties = dynamicModel
}
