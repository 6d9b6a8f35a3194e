/*
 * Turns backend Docker objects into transport DTOs. Remote servers become added, removed or
 * changed server runtime events. Presentation runtimes are mapped by concrete type to matching
 * runtime DTOs, keyed by the string form of their unique id. Both kinds of helper are internal and
 * share no state.
 */
package com.intellij.docker.splitApi

import com.intellij.docker.runtimes.ComposeApplicationRuntime
import com.intellij.docker.runtimes.ComposeServiceNonPhysicalRuntime
import com.intellij.docker.runtimes.ComposeServiceRuntimeImpl
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerDeferredRuntime
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.runtimes.DockerImageRuntimeImpl
import com.intellij.docker.runtimes.DockerNetworkRuntimeImpl
import com.intellij.docker.runtimes.DockerVolumeRuntimeImpl
import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.remoteServer.configuration.RemoteServer

private val LOG: Logger = fileLogger()

/**
 * Each event carries the server's unique id as a string plus its display name; the three builders
 * differ only in the event subtype they wrap.
 */
internal fun createRemoteServerAddedEvent(server: RemoteServer<*>): DockerServerRuntimeEventDto {
  return DockerServerRuntimeEventDto.RuntimeAdded(DockerServerRuntimeDto(server.uniqueId.toString(), server.name))
}

internal fun createRemoteServerRemovedEvent(server: RemoteServer<*>): DockerServerRuntimeEventDto {
  return DockerServerRuntimeEventDto.RuntimeRemoved(DockerServerRuntimeDto(server.uniqueId.toString(), server.name))
}

internal fun createRemoteServerChangedEvent(server: RemoteServer<*>): DockerServerRuntimeEventDto {
  return DockerServerRuntimeEventDto.RuntimeChanged(DockerServerRuntimeDto(server.uniqueId.toString(), server.name))
}

/**
 * Branches are checked top to bottom and the first matching type wins, so a runtime matching
 * several listed types gets the earliest DTO. Group runtimes carry only the id.
 */
internal fun DockerRuntimePresentationInterface.toDto(): DockerRuntimeDto? {
  val id = uniqueId.toString()
  return when (this) {
    is ComposeApplicationRuntime -> ComposeApplicationRuntimeDto(id, composeProjectName)
    is ComposeServiceRuntimeImpl -> ComposeServiceRuntimeDto(id, serviceName)
    is ComposeServiceNonPhysicalRuntime -> ComposeServiceNonPhysicalRuntimeDto(id, serviceName)
    is DockerVolumeRuntimeImpl -> DockerVolumeRuntimeDto(id, presentableName)
    is DockerApplicationRuntime -> DockerApplicationRuntimeDto(id, presentableName)
    is DockerNetworkRuntimeImpl -> DockerNetworkRuntimeDto(id, presentableName, isPredefined)
    is DockerImageRuntimeImpl -> DockerImageRuntimeDto(id, presentableName)
    is DockerDeferredRuntime<*> -> DockerDeferredRuntimeDto(id, presentableName)
    is DockerGroupRuntime.DevcontainersGroup -> DevcontainersGroupDto(id)
    is DockerGroupRuntime.ContainersGroup -> ContainersGroupDto(id)
    is DockerGroupRuntime.ImagesGroup -> ImagesGroupDto(id)
    is DockerGroupRuntime.NetworksGroup -> NetworksGroupDto(id)
    is DockerGroupRuntime.VolumesGroup -> VolumesGroupDto(id)
    else -> {
      // Unlisted runtime types are logged as an error and yield null, so callers must skip or
      // handle a missing DTO.
      LOG.error("Unexpected runtime type: ${this::class}")
      null
    }
  }
}
