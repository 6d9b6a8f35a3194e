/*
 * Binds one Docker container, named by its descriptor, to a DockerEelMachine. The descriptor
 * drives every step: the unavailable exception and the internal name come from it,
 * resolveContainer looks the container up on a given server by its identifier,
 * checkContainerForSetup requires the found container to carry the same identifier, and
 * createIjentSession passes the container on to start the session. Equality and hashing use only
 * the descriptor, so two machines over equal descriptors act as the same key.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.i18n.DockerBundle
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelUnavailableException
import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.remoteServer.configuration.RemoteServer
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

/**
 * Represents single container that is running or will be running IJent through this EelMachine.
 */
@ApiStatus.Internal
class DockerContainerEelMachine @VisibleForTesting constructor(
  override val descriptor: DockerContainerEelDescriptor,
  scope: ParentOfIjentScopes,
) : DockerEelMachine(scope) {
  override val unavailableException: EelUnavailableException = EelUnavailableException(DockerBundle.message("cannot.find.container.with.id.0", descriptor.containerIdentifier))
  /**
   * Yields "Docker-" followed by the root path without its format prefix.
   */
  override val internalName: String = "Docker" + "-" + descriptor.identityKey
  override fun checkDescriptor(descriptor: EelDescriptor) {
    check(descriptor == this.descriptor) { "Wrong descriptor: $descriptor for machine: $this" }
  }

  override suspend fun resolveContainer(server: RemoteServer<DockerCloudConfiguration>): DockerAgentContainer? = getContainerById(server, descriptor.containerIdentifier)
  override fun checkContainerForSetup(container: DockerAgentContainer) {
    val containerIdOnDaemon = container.eelIdentifier
    // The check compares eelIdentifier, while the message prints containerId. A mismatch throws
    // IllegalArgumentException.
    require(containerIdOnDaemon == descriptor.containerIdentifier) { "Container ID mismatch: expected ${descriptor.containerIdentifier}, got ${container.containerId}" }
  }

  override fun ownsDescriptor(descriptor: EelDescriptor): Boolean {
    // Returns false for a foreign descriptor, whereas checkDescriptor throws
    // IllegalStateException.
    return descriptor is DockerContainerEelDescriptor && descriptor == this.descriptor
  }

  // Delegates to the top-level createIjentSession, not to this member
  @Throws(EelUnavailableException::class)
  override suspend fun createIjentSession(container: DockerAgentContainer, scope: ParentOfIjentScopes): IjentSession.Posix = container.createIjentSession(scope)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Comparing runtime classes means a subclass instance is never equal to this class.
    if (javaClass != other?.javaClass) return false

    other as DockerContainerEelMachine

    return descriptor == other.descriptor
  }

  override fun hashCode(): Int {
    return descriptor.hashCode()
  }

}
