/*
 * Keeps one application-wide broadcast stream of registry events. Each fire method wraps its
 * arguments in a DockerRegistryEventDto variant and emits it without suspending, and collectors
 * read the same stream through serverEvents. Because emission never waits on collectors, a slow
 * collector loses old events instead of stalling the caller.
 */
package com.intellij.docker.splitApi.registry

import com.intellij.docker.splitApi.registry.DockerRegistryEventDto.RegistryAdded
import com.intellij.docker.splitApi.registry.DockerRegistryEventDto.RegistryRefreshed
import com.intellij.docker.splitApi.registry.DockerRegistryEventDto.RegistryRemoved
import com.intellij.docker.splitApi.registry.DockerRegistryEventDto.TagPushed
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.platform.project.ProjectId
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@Service(Service.Level.APP)
internal class DockerRegistryEventCollector {

  companion object {
    fun getInstance(): DockerRegistryEventCollector =
      ApplicationManager.getApplication().getService(DockerRegistryEventCollector::class.java)
  }

  /**
   * Replay of 1000 lets a late collector see up to the last 1000 events. Together with 1000 extra
   * buffered slots and DROP_OLDEST, tryEmit always succeeds and discards the oldest entry once the
   * buffer is full.
   */
  private val mutableServerEvents = MutableSharedFlow<DockerRegistryEventDto>(1_000, 1000, BufferOverflow.DROP_OLDEST)

  val serverEvents: Flow<DockerRegistryEventDto>
    get() = mutableServerEvents.asSharedFlow()

  fun fireRegistryAdded(registry: DockerRegistryDto) {
    mutableServerEvents.tryEmit(RegistryAdded(registry))
  }

  fun fireRegistryRemoved(registry: DockerRegistryDto) {
    mutableServerEvents.tryEmit(RegistryRemoved(registry))
  }

  fun fireRegistryRefreshed(staleId: String, freshRegistry: DockerRegistryDto, projectId: ProjectId) {
    mutableServerEvents.tryEmit(
      RegistryRefreshed(
        staleId = staleId,
        freshRegistry = freshRegistry,
        projectId = projectId
      )
    )
  }

  fun fireTagPushed(staleId: String, freshRegistry: DockerRegistryDto) {
    mutableServerEvents.tryEmit(TagPushed(staleId, freshRegistry))
  }
}
