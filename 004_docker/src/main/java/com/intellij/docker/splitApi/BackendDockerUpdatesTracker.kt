/*
 * Turns Docker runtime changes into UI update requests for the frontend. Callers and a message-bus
 * listener put requests into an unbounded shared flow, and one collector started at construction
 * handles them in order. For a children update it walks parent runtimes breadth-first and records
 * a DTO for each changed child list. The last pushed list is cached on each runtime under a
 * user-data key, so lists that did not change are not sent again.
 */
package com.intellij.docker.splitApi

import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.runtimes.presentation.api.DockerParentRuntimePresentationInterface
import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.docker.view.DockerRuntimeServiceViewContributor
import com.intellij.execution.services.ServiceEventListener
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus
import java.util.LinkedList

/**
 * Backend service that turns docker runtime tree changes, expansions and selections
 * into UI update requests for the frontend.
 * Requests are queued and processed one by one.
 * Docker services may request an appropriate action via this entity.
 */
@ApiStatus.Internal
@Service(Service.Level.PROJECT)
class BackendDockerUpdatesTracker(project: Project, scope: CoroutineScope) {
  private val requestsCollector = BackendDockerUiRequestsCollector.getInstance(project)

  /**
   * There is no replay and the extra buffer is effectively unbounded, so tryEmit does not fail
   * while the collector is busy.
   */
  private val requests = MutableSharedFlow<Request>(0, Int.MAX_VALUE)

  init {
    // UNDISPATCHED runs the coroutine at once up to its first suspension inside collect, so the
    // collector is subscribed before init returns.
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
      requests.collect { request ->
        LOG.debug { "[${project.name}] $request" }

        when (request) {
          is Request.UpdateChildren -> {
            // The queue makes the walk breadth-first, starting from the requested runtime.
            val toUpdate = LinkedList(listOf(request.runtime))
            // Only the root honours the caller's force flag, because force is reset after the
            // first pass.
            var force = request.force

            while (toUpdate.isNotEmpty()) {
              val runtime = toUpdate.removeFirst()
              // A null result skips this runtime and everything below it, since its children are
              // never queued.
              val result = calcChildren(runtime, force) ?: continue

              if (result.sendUpdate) {
                // Children whose toDto returns null are left out of the update.
                val childrenDtos = result.children.mapNotNull { it.toDto() }
                val update = DockerUiUpdateRequestDto.UpdateChildren(runtime.uniqueId.toString(), childrenDtos)
                requestsCollector.recordUiUpdateRequest(update)
              }

              // Parent children are queued even when no update was sent, so changes deeper in the
              // tree are still found.
              toUpdate.addAll(result.children.filterIsInstance<DockerParentRuntimePresentationInterface>())
              force = false
            }
          }

          is Request.TreeExpansion -> {
            val operation = if (request.alsoSelect) DockerNodeUpdateKind.SELECT else DockerNodeUpdateKind.EXPAND
            val update = DockerUiUpdateRequestDto.TreeOperation(request.runtime.uniqueId.toString(), operation)

            requestsCollector.recordUiUpdateRequest(update)
          }
        }
      }
    }

    // The connection is tied to scope and ends when scope is cancelled.
    project.messageBus.connect(scope).subscribe(ServiceEventListener.TOPIC, ServiceEventListener { e ->
      if (e.type == ServiceEventListener.EventType.SERVICE_STRUCTURE_CHANGED) {
        val service = e.target
        if (service is DockerRuntimeServiceViewContributor) {
          val rt = service.asService() as? DockerRuntime
          // When the cast gives null, the comparison is false, so only this project's runtimes
          // pass.
          if (rt?.project == project) {
            // The update is not forced, so only runtimes that were pushed before and whose
            // children changed produce updates.
            requestChildrenUpdate(rt, false)
            scope.launch(Dispatchers.EDT) {
              DockerRuntime.updateContent(project)
            }
          }
        }
      }
    })
  }

  fun requestTreeExpansion(runtime: DockerRuntime, alsoSelect: Boolean) {
    requests.tryEmit(Request.TreeExpansion(runtime, alsoSelect))
  }

  fun requestChildrenUpdate(runtime: DockerRuntime, force: Boolean = true) {
    // Runtimes that are not parents are ignored without any request.
    if (runtime is DockerParentRuntimePresentationInterface) {
      requests.tryEmit(Request.UpdateChildren(runtime, force))
    }
  }

  private fun calcChildren(runtime: DockerParentRuntimePresentationInterface, force: Boolean): Result? {
    val oldChildren = runtime.getUserData(CHILDREN)

    // With force, a first push also happens when no list is cached.
    if (!force && oldChildren == null) {
      // children were never pushed yet,
      // skip update event on the first non-forced call
      return null
    }

    val newChildren = runtime.children
    // The cache is refreshed even when nothing changed.
    runtime.putUserData(CHILDREN, newChildren)
    // Example: force false, cached [a, b], new [a, b] gives sendUpdate false, but the result is
    // still returned so the walk goes on.
    return Result(newChildren, force || newChildren != oldChildren)
  }

  private data class Result(
    val children: List<DockerRuntimePresentationInterface>,
    val sendUpdate: Boolean,
  )

  private sealed interface Request {
    val runtime: DockerRuntimePresentationInterface

    class UpdateChildren(
      override val runtime: DockerParentRuntimePresentationInterface,
      val force: Boolean,
    ) : Request {
      override fun toString(): String {
        return "UpdateChildren[id=${runtime.uniqueId}(${runtime.javaClass.simpleName}), force=$force]"
      }
    }

    class TreeExpansion(override val runtime: DockerRuntimePresentationInterface, val alsoSelect: Boolean) : Request {
      override fun toString(): String {
        return "TreeExpansion[id=${runtime.uniqueId}(${runtime.javaClass.simpleName}), alsoSelect=$alsoSelect]"
      }
    }
  }

  companion object {
    internal val LOG = fileLogger()

    /**
     * last [DockerRuntimePresentationInterface.getChildren] push
     */
    private val CHILDREN = Key.create<List<DockerRuntimePresentationInterface>>("docker.runtime.children")

    fun getInstance(project: Project): BackendDockerUpdatesTracker = project.service()
  }
}
