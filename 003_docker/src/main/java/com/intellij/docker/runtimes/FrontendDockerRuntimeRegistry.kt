/*
 * Keeps the split-mode front-end model of the Docker Services tree in step with the back end over
 * RPC. start runs once and subscribes to UI update requests, server runtime events and tree filter
 * changes. Servers and children are registered through add, which also follows each node's status
 * flow. An UpdateChildren request replaces a parent's children as a whole and disposes the nodes
 * that are no longer present. Each handled change ends in refresh, which publishes a reset event
 * so the Services view rebuilds from servers.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.presentation.ComposeApplicationRuntimePresentation
import com.intellij.docker.runtimes.presentation.DockerRuntimePresentation
import com.intellij.docker.runtimes.presentation.DockerServerRuntimePresentation
import com.intellij.docker.runtimes.presentation.NamedRuntimePresentation
import com.intellij.docker.runtimes.presentation.NetworksGroupRuntimePresentation
import com.intellij.docker.runtimes.presentation.VolumesGroupRuntimePresentation
import com.intellij.docker.runtimes.presentation.toDockerStatus
import com.intellij.docker.splitApi.*
import com.intellij.docker.view.FrontendDockerServiceViewContributor
import com.intellij.execution.services.ServiceEventListener
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.project.projectId
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * The front-end twins of the Services tree (split mode), kept by the back end's RPC: connections from the server
 * events, children from the UI update requests, each node's status from its status flow, refreshed when the saved
 * tree filter changes.
 */
@Service(Service.Level.PROJECT)
class FrontendDockerRuntimeRegistry(private val project: Project, private val scope: CoroutineScope) :
  DockerRuntimeRegistry<DockerRuntimePresentation>() {

  /**
   * Holds the connection twins in arrival order. The view contributor reads the list while events
   * add and remove entries, so it is a copy-on-write list.
   */
  val servers: MutableList<DockerServerRuntimePresentation> = CopyOnWriteArrayList()
  private var started = false

  /** Starts following the back end, once, when the Services view first shows the Docker nodes. */
  @Synchronized
  fun start() {
    // @Synchronized makes concurrent getServices calls start the subscriptions only once.
    if (started) return
    started = true
    val projectId = project.projectId()
    // subscribed before anything asks for children, as the back end's requests are not replayed
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
      DockerServiceViewUiUpdatesRpc.getInstance().getUiRequestsFlow(projectId).collect(::handle)
    }
    scope.launch {
      // This coroutine is sequential, so the default server is added before the flow is collected.
      // Connecting to known servers runs in a child coroutine, so it does not delay the
      // collection.
      DockerMainServiceViewContributorRpc.getInstance().addDefaultServerAfterServiceViewOpeningIfNeeded()
      launch { DockerMainServiceViewContributorRpc.getInstance().connectToKnownDockerServers(projectId) }
      DockerServerRuntimeRpc.getInstance().getServerRuntimeFlow(projectId).collect { event ->
        val id = UUID.fromString(event.runtime.id)
        val existing = getRuntime(id) as? DockerServerRuntimePresentation
        when (event) {
          is DockerServerRuntimeEventDto.RuntimeAdded -> if (existing == null) {
            servers += DockerServerRuntimePresentation(id, project, event.runtime.name, scope).also(::add)
          }
          is DockerServerRuntimeEventDto.RuntimeRemoved -> existing?.let { servers.remove(it); Disposer.dispose(it) }
          is DockerServerRuntimeEventDto.RuntimeChanged -> existing?.presentableName = event.runtime.name
        }
        // Every event, including one for an unknown id, publishes a reset.
        refresh()
      }
    }
    scope.launch {
      // the back end pushes the filtered children again when asked for a node's status
      DockerTreeFilterRpc.getInstance().getTreeFilterState().drop(1).collect {
        // drop(1) skips the state that is current at subscription, so only later filter changes
        // reach this point.
        servers.forEach { DockerServiceViewUiUpdatesRpc.getInstance().getRuntimeStatusFlow(it.uniqueId.toString(), projectId) }
      }
    }
  }

  /** Asks the back end to delete the twins' runtimes. */
  fun delete(twins: List<DockerRuntimePresentation>) {
    // Launched in the service's scope, so the caller does not wait for the back end.
    scope.launch { DockerServiceViewUiUpdatesRpc.getInstance().deleteRuntimes(twins.map { it.uniqueId.toString() }, project.projectId()) }
  }

  /** Registers a twin and follows its status; asking for the status also makes the back end push its children. */
  private fun add(presentation: DockerRuntimePresentation) {
    // Registration comes first, so getRuntime finds the node when its children or status arrive.
    registerRuntime(presentation)
    val job = scope.launch {
      DockerServiceViewUiUpdatesRpc.getInstance().getRuntimeStatusFlow(presentation.uniqueId.toString(), project.projectId()).collect {
        presentation.status = it.toDockerStatus()
        refresh()
      }
    }
    // Disposing the twin cancels its status collector, so removed nodes stop triggering refreshes.
    Disposer.register(presentation) { job.cancel() }
  }

  private fun handle(request: DockerUiUpdateRequestDto) {
    when (request) {
      is DockerUiUpdateRequestDto.UpdateChildren -> {
        // A request for a parent that is not registered here is dropped.
        val parent = getRuntime(UUID.fromString(request.runtimeId)) ?: return
        // Known ids reuse the existing twin and keep its status and children; unknown ids are
        // created and registered. Example: old [a, b] and new [b, c] reuse b, create c and dispose
        // a.
        val children = request.children.map { dto -> getRuntime(UUID.fromString(dto.id)) ?: create(dto).also(::add) }
        val removed = parent.children.filter { it !in children }
        // Assigned before the removed nodes are disposed, so the parent never lists a disposed
        // child.
        parent.children = children
        removed.forEach { Disposer.dispose(it) }
      }
      is DockerUiUpdateRequestDto.UpdatePresentationById -> {
        val node = getRuntime(UUID.fromString(request.idOfNodeToUpdate)) ?: return
        // A null status leaves the node's current status as it is.
        request.status?.let { node.status = it.toDockerStatus() }
      }
      // the console host has no tree to expand or select in
      is DockerUiUpdateRequestDto.TreeOperation -> return
    }
    refresh()
  }

  /**
   * Maps each back-end DTO type to a twin. Compose applications and the networks and volumes
   * groups get their own classes. The other groups get a named node with a bundle label, and the
   * remaining types use the DTO's own name.
   */
  private fun create(dto: DockerRuntimeDto): DockerRuntimePresentation {
    val id = UUID.fromString(dto.id)
    return when (dto) {
      is NetworksGroupDto -> NetworksGroupRuntimePresentation(id, project)
      is VolumesGroupDto -> VolumesGroupRuntimePresentation(id, project)
      is ComposeApplicationRuntimeDto -> ComposeApplicationRuntimePresentation(id, dto.composeProjectName, project)
      is ContainersGroupDto -> NamedRuntimePresentation(id, project, DockerBundle.message("DockerGroupRuntime.ContainersGroup.groupName"))
      is ImagesGroupDto -> NamedRuntimePresentation(id, project, DockerBundle.message("DockerGroupRuntime.ImagesGroup.groupName"))
      is DevcontainersGroupDto -> NamedRuntimePresentation(id, project, DockerBundle.message("DockerGroupRuntime.DevcontainersGroup.groupName"))
      is ComposeServiceRuntimeDto -> NamedRuntimePresentation(id, project, dto.serviceName)
      is ComposeServiceNonPhysicalRuntimeDto -> NamedRuntimePresentation(id, project, dto.serviceName)
      is DockerApplicationRuntimeDto -> NamedRuntimePresentation(id, project, dto.name)
      is DockerImageRuntimeDto -> NamedRuntimePresentation(id, project, dto.name)
      is DockerVolumeRuntimeDto -> NamedRuntimePresentation(id, project, dto.name)
      is DockerNetworkRuntimeDto -> NamedRuntimePresentation(id, project, dto.name)
      is DockerDeferredRuntimeDto -> NamedRuntimePresentation(id, project, dto.name)
    }
  }

  private fun refresh() {
    // Skips publishing once the project is disposed, because coroutines in the scope can still
    // deliver events.
    if (project.isDisposed) return
    project.messageBus.syncPublisher(ServiceEventListener.TOPIC).handle(
      ServiceEventListener.ServiceEvent.createResetEvent(FrontendDockerServiceViewContributor::class.java))
  }

  companion object {
    fun getInstance(project: Project): FrontendDockerRuntimeRegistry = project.service()
  }
}
