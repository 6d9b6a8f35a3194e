/*
 * Builds a devcontainer descriptor from a parsed path representation. It copies the identifier,
 * endpoint and root string, and derives a display name and an identity key from them. Equality and
 * hashing rest on the root path string alone.
 */
package com.intellij.docker.ijent

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class DockerDevcontainerEelDescriptor(path: DockerEelPathFormat.PathRepresentation) : DockerEelDescriptor {
  override val containerIdentifier: DockerEelPathFormat.ContainerIdentifier.DevcontainerId
  override val endpoint: String?
  @get:ApiStatus.Internal
  override val rootPathString: String

  override val name: String
  @get:ApiStatus.Internal
  override val identityKey: String

  init {
    val devcontainerId = path.containerIdentifier
    // The cast throws ClassCastException when the path holds any other identifier kind.
    this.containerIdentifier = devcontainerId as DockerEelPathFormat.ContainerIdentifier.DevcontainerId
    this.endpoint = path.endpoint
    this.rootPathString = path.stringRoot
    this.name = "Devcontainer: ${path.containerIdentifier}"
    // removePrefix returns the string unchanged when the prefix is absent.
    this.identityKey = rootPathString.removePrefix(path.prefix)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as DockerDevcontainerEelDescriptor

    return rootPathString == other.rootPathString
  }

  override fun hashCode(): Int {
    return rootPathString.hashCode()
  }
}
