/*
 * Keeps a per-project stream of Docker UI update requests. Producers record requests without
 * suspending, and each subscriber, such as the RPC request stream, receives those emitted while it
 * is subscribed.
 */
package com.intellij.docker.splitApi

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Collects Docker UI update requests and exposes them as a shared flow.
 */
@Service(Service.Level.PROJECT)
internal class BackendDockerUiRequestsCollector {

  /**
   * With no replay, requests emitted while nobody subscribes are dropped. The unbounded extra
   * buffer keeps slow subscribers from making emits fail.
   */
  private val updateUiRequests = MutableSharedFlow<DockerUiUpdateRequestDto>(
    extraBufferCapacity = Int.MAX_VALUE,
  )

  fun recordUiUpdateRequest(request: DockerUiUpdateRequestDto) {
    // The tryEmit result is ignored because, with the unbounded buffer, it does not fail for lack
    // of space.
    updateUiRequests.tryEmit(request)
  }

  fun getUiRequests(): Flow<DockerUiUpdateRequestDto> {
    return updateUiRequests.asSharedFlow()
  }

  companion object {
    fun getInstance(project: Project): BackendDockerUiRequestsCollector {
      return project.getService(BackendDockerUiRequestsCollector::class.java)
    }
  }
}
