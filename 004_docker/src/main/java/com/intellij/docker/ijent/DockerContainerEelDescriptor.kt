/*
 * Describes a Docker container as an eel target, deriving every property from a parsed path
 * representation. Equality and hashing use only the root path string.
 */
package com.intellij.docker.ijent

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class DockerContainerEelDescriptor(
  path: DockerEelPathFormat.PathRepresentation,
) : DockerEelDescriptor {
  /**
   * The cast throws unless the path names its container by Id, so construction requires an
   * Id-based path.
   */
  override val containerIdentifier: DockerEelPathFormat.ContainerIdentifier.Id =
    path.containerIdentifier as DockerEelPathFormat.ContainerIdentifier.Id
  override val endpoint: String? = path.endpoint
  override val name: String = "Docker: ${path.containerIdentifier}"
  @get:ApiStatus.Internal
  override val rootPathString: String = path.stringRoot
  @get:ApiStatus.Internal
  override val identityKey: String = rootPathString.removePrefix(path.prefix)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as DockerContainerEelDescriptor

    return rootPathString == other.rootPathString
  }

  override fun hashCode(): Int {
    return rootPathString.hashCode()
  }
}
