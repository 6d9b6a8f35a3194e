/*
 * Devcontainer counterpart of the container machine, where each step also requires
 * Devcontainer.asDevcontainer to accept the Docker container. resolveContainer looks the container
 * up by its devcontainer identifier. It returns null when nothing is found and fails when the
 * found container is not a devcontainer. checkContainerForSetup and createIjentSession convert the
 * container again, then compare its eelIdentifier or start the session through it. Equality and
 * hashing follow the descriptor, as in the container machine.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.devcontainers.devcontainerId
import com.intellij.docker.i18n.DockerBundle
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelUnavailableException
import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.remoteServer.configuration.RemoteServer
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class DockerDevcontainerEelMachine(override val descriptor: DockerDevcontainerEelDescriptor, scope: ParentOfIjentScopes) : DockerEelMachine(scope) {
  override val unavailableException: EelUnavailableException = EelUnavailableException(DockerBundle.message("cannot.find.container.with.id.0", descriptor.containerIdentifier))
  /**
   * The "Devcontainer-" prefix keeps these names apart from the "Docker-" names of container
   * machines.
   */
  override val internalName: String = "Devcontainer" + "-" + descriptor.identityKey

  override suspend fun resolveContainer(server: RemoteServer<DockerCloudConfiguration>): DockerAgentContainer?{
    val containerIdentifier = descriptor.containerIdentifier
    val container = getDevcontainerById(server, containerIdentifier)
    if (container != null) {
      // Only a found container is checked; a null lookup result passes straight through. A
      // non-devcontainer throws IllegalStateException.
      check(Devcontainer.asDevcontainer(container) != null) {
        "Container ${container.containerId} is not a devcontainer but was expected to be"
      }
    }
    return container
  }

  override fun checkDescriptor(descriptor: EelDescriptor) {
    check(descriptor == this.descriptor) { "Wrong descriptor: $descriptor for machine: $this" }
  }

  override fun ownsDescriptor(descriptor: EelDescriptor): Boolean {
    return descriptor is DockerDevcontainerEelDescriptor && descriptor == this.descriptor
  }

  override fun checkContainerForSetup(container: DockerAgentContainer) {
    // error throws IllegalStateException for a plain container, while an identifier mismatch below
    // throws IllegalArgumentException instead.
    val devcontainer = Devcontainer.asDevcontainer(container) ?: error("Container ${container.containerId} is not a devcontainer")
    val containerIdOnDaemon = devcontainer.eelIdentifier
    require(containerIdOnDaemon == descriptor.containerIdentifier) { "Devcontainer ID mismatch: expected ${descriptor.containerIdentifier}, got ${devcontainer.devcontainerId}" }
  }

  @Throws(EelUnavailableException::class)
  override suspend fun createIjentSession(container: DockerAgentContainer, scope: ParentOfIjentScopes): IjentSession.Posix {
    // The conversion is repeated because the parameter is typed as a plain DockerAgentContainer.
    val devcontainer = Devcontainer.asDevcontainer(container) ?: error("Container ${container.containerId} is not a devcontainer")
    // Delegates to the top-level createIjentSession, not to this member
    return devcontainer.createIjentSession(scope)
  }


  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Exact class comparison, so machines of different classes never compare equal even when their
    // descriptors match.
    if (javaClass != other?.javaClass) return false

    other as DockerDevcontainerEelMachine

    return descriptor == other.descriptor
  }

  override fun hashCode(): Int {
    return descriptor.hashCode()
  }

}
