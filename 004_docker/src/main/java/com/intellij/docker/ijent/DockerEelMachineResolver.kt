/*
 * Turns Eel descriptors, or internal names starting with "Docker-" or "Devcontainer-", into Docker
 * machines, keeping at most one machine per equal descriptor in a concurrent map. Subclasses
 * decide how a machine is built. `Prod` gives each container or devcontainer machine a child of
 * the resolver's scope.
 */
package com.intellij.docker.ijent

import com.intellij.docker.utils.substringAfterPrefix
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelUnavailableException
import com.intellij.platform.eel.provider.EelMachineResolver
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.VisibleForTesting
import java.util.concurrent.ConcurrentHashMap

@VisibleForTesting
abstract class DockerEelMachineResolver(
  private val scope: CoroutineScope,
) : EelMachineResolver {
  @Throws(EelUnavailableException::class)
  override suspend fun resolveEelMachine(eelDescriptor: EelDescriptor): DockerEelMachine? {
    return getResolvedEelMachine(eelDescriptor)
  }

  /**
   * A view of the cache's keys that follows later additions rather than a snapshot.
   */
  val cachedDescriptors: Collection<EelDescriptor> get() = cache.keys

  private val cache: ConcurrentHashMap<DockerEelDescriptor, DockerEelMachine> = ConcurrentHashMap()

  override fun getResolvedEelMachine(eelDescriptor: EelDescriptor): DockerEelMachine? {
    // Descriptors of other kinds give null and are never cached.
    eelDescriptor as? DockerEelDescriptor ?: return null
    // `computeIfAbsent` runs `createMachine` at most once per key even under concurrent calls, so
    // callers share one machine.
    return cache.computeIfAbsent(eelDescriptor) { eelDescriptor.createMachine() }
  }

  override suspend fun resolveEelMachineByInternalName(internalName: String): DockerEelMachine? {
    // The "Docker-" prefix is tried first; a name with neither prefix yields null, while an
    // unparsable key after a prefix throws from `checkNotNull`.
    val dockerEelDescriptor =
      internalName.substringAfterPrefix("Docker-")?.let { idPart ->
        this.parseIdentityKey(idPart) { containerId -> DockerEelPathFormat.ContainerIdentifier.Id(containerId) }
      }
      ?: internalName.substringAfterPrefix("Devcontainer-")?.let { idPart ->
        this.parseIdentityKey(idPart) { containerId -> DockerEelPathFormat.ContainerIdentifier.DevcontainerId(containerId) }
      }
      ?: return null

    return cache.computeIfAbsent(dockerEelDescriptor) { dockerEelDescriptor.createMachine() }
  }

  private fun parseIdentityKey(
    identityKey: String,
    createIdentifier: (String) -> DockerEelPathFormat.ContainerIdentifier
  ): DockerEelDescriptor {
    val (suffix, endpointSuffix) = checkNotNull(DockerEelPathFormat.parsePathSuffix(identityKey)) {
      "Cannot parse identity key: $identityKey"
    }

    val identifier = createIdentifier(suffix)
    // A plain container id picks the obsolete prefix when no endpoint suffix was parsed and the
    // standard one otherwise; devcontainers ignore the endpoint for this choice.
    val prefix = when (identifier) {
      is DockerEelPathFormat.ContainerIdentifier.Id -> {
        if (endpointSuffix == null) {
          DockerEelPathFormat.Obsolete().pathPrefix
        }
        else {
          DockerEelPathFormat.Standard().pathPrefix
        }
      }
      is DockerEelPathFormat.ContainerIdentifier.DevcontainerId -> DockerEelPathFormat.Devcontainer().pathPrefix
    }
    // Names carry no exec or working-directory part, so it is left empty.
    val execAndWorkingDirectory = ""
    val pathRepresentation = DockerEelPathFormat.PathRepresentation(prefix, identifier, endpointSuffix, execAndWorkingDirectory)
    val eelDescriptor = pathRepresentation.toEelDescriptor()
    return eelDescriptor
  }

  protected abstract fun DockerEelDescriptor.createMachine(): DockerEelMachine

  /**
   * The child scope is named after the identifier's type and value and is cancelled along with the
   * resolver's scope.
   */
  protected fun DockerEelPathFormat.ContainerIdentifier.childScope(): CoroutineScope {
    return scope.childScope("Scope for docker machine: ${this.javaClass.simpleName} ${this.value}")
  }

  class Prod(scope: CoroutineScope) : DockerEelMachineResolver(scope) {
    override fun DockerEelDescriptor.createMachine(): DockerEelMachine =
      when (this) {
        is DockerContainerEelDescriptor -> DockerContainerEelMachine(this, ParentOfIjentScopes(containerIdentifier.childScope()))
        is DockerDevcontainerEelDescriptor -> DockerDevcontainerEelMachine(this, ParentOfIjentScopes(containerIdentifier.childScope()))
      }
  }
}
