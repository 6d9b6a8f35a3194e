/*
 * Project-level service that broadcasts Docker server runtime events. Fire methods turn a remote
 * server into an event DTO and push it, without suspending, into one shared flow that consumers
 * read through getServerEvents.
 */
package com.intellij.docker.splitApi

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@Service(Service.Level.PROJECT)
class DockerRuntimeEventsCollector(val project: Project) {

  companion object {
    fun getInstance(project: Project): DockerRuntimeEventsCollector =
      project.getService(DockerRuntimeEventsCollector::class.java)
  }

  /**
   * Replays up to 1000 past events to new collectors and buffers 1000 more. When both are full the
   * oldest event is dropped, so tryEmit never fails.
   */
  private val mutableServerEvents =
    MutableSharedFlow<DockerServerRuntimeEventDto>(
      replay = DEFAULT_EVENT_REPLAY_CACHE,
      extraBufferCapacity = DEFAULT_EVENT_BUFFER_CAPACITY,
      onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

  fun getServerEvents(): Flow<DockerServerRuntimeEventDto> = mutableServerEvents.asSharedFlow()

  fun fireServerRuntimeAdded(server: RemoteServer<*>) {
    // Only additions are filtered; removal and change events are emitted for any server.
    if (isApplicable(server)) {
      mutableServerEvents.tryEmit(createRemoteServerAddedEvent(server))
    }
  }

  fun fireServerRuntimeRemoved(server: RemoteServer<*>) {
    mutableServerEvents.tryEmit(createRemoteServerRemovedEvent(server))
  }

  fun fireServerRuntimeChanged(server: RemoteServer<*>) {
    mutableServerEvents.tryEmit(createRemoteServerChangedEvent(server))
  }

  private fun isApplicable(server: RemoteServer<*>): Boolean {
    // Non-Docker configurations, and ones not visible in this project, give false.
    return (server.configuration as? DockerCloudConfiguration)?.isVisibleInProject(project) ?: false
  }

}

private const val DEFAULT_EVENT_REPLAY_CACHE = 1000
private const val DEFAULT_EVENT_BUFFER_CAPACITY = 1000
