/*
 * Wraps one Docker agent container as a dashboard runtime. The current container and its compose
 * data sit in volatile fields that setAgentApplication replaces, and the runtime's status is
 * derived from the container's state. setStatus stores a status and then asks the owning compose
 * service, if there is one, to refresh its own status and its parent's. The header segment shows
 * the container, image and compose links plus action buttons. Lifecycle, log, exec and terminal
 * calls are delegated to the agent container, and start, restart, stop and delete are wrapped in
 * runStatusTransition with a transient status.
 */
package com.intellij.docker.runtimes

import com.github.dockerjava.api.command.CreateContainerCmd
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerContainerStatus
import com.intellij.docker.DockerIcons
import com.intellij.docker.DockerStatus
import com.intellij.docker.DockerTransitionStatus
import com.intellij.docker.action.containers.ContainerActionBase
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentContainerState
import com.intellij.docker.agent.pipe.DockerLogPipe
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.agent.util.DockerComposeData
import com.intellij.docker.agent.util.getComposeData
import com.intellij.docker.agent.util.DockerUtil
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ijent.DockerEelDescriptor
import com.intellij.docker.ijent.getEelDescriptor
import com.intellij.docker.runtimes.presentation.DockerApplicationRuntimePresentationInterface
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.ui.scaffold.additionalAction
import com.intellij.docker.ui.scaffold.button
import com.intellij.docker.ui.utils.select
import com.intellij.docker.utils.image
import com.intellij.docker.view.details.shortenDockerId
import com.intellij.docker.view.details.container.DockerContainerDetailsProvider
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.ui.SimpleTextAttributes.GRAYED_ATTRIBUTES
import com.intellij.ui.SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES
import com.intellij.ui.SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES
import com.intellij.util.execution.ParametersListUtil
import java.util.concurrent.CompletableFuture
import javax.swing.Icon
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls

class DockerApplicationRuntime(
  context: DockerRuntimeContext,
  container: DockerAgentContainer,
  project: Project,
) : DockerContainerRuntime(context, project), DockerApplicationRuntimePresentationInterface {
  @Volatile
  private var myAgentApplication: DockerAgentContainer = container

  override val agentApplication: DockerAgentContainer
    get() = myAgentApplication

  /**
   * A new details provider is built on every access; it is not cached.
   */
  override val detailsProvider: DockerRuntimeDetailsProvider
    get() = DockerContainerDetailsProvider(this)

  val server: RemoteServer<DockerCloudConfiguration>
    get() = context.server
  val agent: DockerAgent
    get() = context.agent

  /**
   * Starts from the constructor's container and is recomputed whenever the container is replaced;
   * null means setStatus notifies no compose service and the header shows no compose link.
   */
  @Volatile
  private var myComposeData: DockerComposeData? = container.getComposeData()

  val composeData: DockerComposeData?
    get() = myComposeData

  /**
   * Returns the same object as agentApplication, so both names always refer to the current
   * container.
   */
  override val agentContainer: DockerAgentContainer
    get() = agentApplication

  override val containerName: String?
    get() = agentApplication.containerName

  /**
   * Read only by toString.
   */
  private val myContainerNames
    get() = agentApplication.containerNames

  init {
    // Written straight into the state rather than through setStatus, so no compose service is
    // notified while the object is still being constructed.
    runtimeStatusState.value = createStatusFromAgentContainer(container)
  }

  /**
   * Sets the new DockerAgentApplication and the new status that corresponds to the state of DockerAgentApplication.
   */
  internal fun setAgentApplication(newAgentContainer: DockerAgentContainer, withNewStatus: Boolean) {
    myAgentApplication = newAgentContainer
    // Recomputed from the new container so that later compose lookups in setStatus and the header
    // use its project and service.
    myComposeData = newAgentContainer.getComposeData()
    // When withNewStatus is false, whatever status is already set is left unchanged.
    if (withNewStatus) {
      setStatus(createStatusFromAgentContainer(newAgentContainer))
    }
  }

  /**
   * [DockerRuntime.runtimeStatus] should be accessed to get the current status.
   */
  internal fun setStatus(status: DockerStatus) {
    // The value is stored before the compose service is asked to refresh, so that refresh runs
    // after this runtime already holds the new status.
    runtimeStatusState.value = status
    // forward request to fire a status event to the Service runtime
    composeData?.let { composeData ->
      context.runtimesManager.findComposeService(
        project = composeData.project,
        service = composeData.service
      )?.updateParentAndSelfStatus()
    }
  }

  override fun getHeaderComponent(scaffold: Scaffold): Scaffold.SimpleSegment {
    // Keeps a named reference to the runtime because inside the segment builder `this` is the
    // builder receiver.
    val runtime = this
    return scaffold.segment {
      // Container field
      textFragment {
        icon = runtime.status.icon
        // Strips the leading slash from the container name, so "/web" shows as "web"; a null name
        // shows "<unknown>".
        append(containerName?.removePrefix("/") ?: "<unknown>", REGULAR_BOLD_ATTRIBUTES);
        // Only the shortened id is displayed, and the full id goes into the tooltip.
        append(" ${shortenDockerId(runtime.id)}", GRAYED_ATTRIBUTES)
        toolTipText = runtime.id
      }

      // Image field
      runtime.image?.let { imageRuntime ->
        textFragment {
          icon = DockerIcons.SingleImage
          // Clicking the image name selects that image runtime in the view.
          append(imageRuntime.presentableName, LINK_PLAIN_ATTRIBUTES) { imageRuntime.select() }
          toolTipText = runtime.imageId
        }
      }

      // Compose fields (if any)
      runtime.composeData?.let { composeData ->
        context.runtimesManager.findComposeProject(composeData.project)?.let { runtime ->
          textFragment {
            // Inside this block `runtime` is the compose project runtime found by project name,
            // shadowing the outer one; if no project is found, the fragment is skipped.
            icon = runtime.status.icon
            append(runtime.presentableName, LINK_PLAIN_ATTRIBUTES) { runtime.select() }
          }
        }
      }


      // Open Project button
      dockerContainerActionButton(name = DockerBundle.message("group.Docker.RemoteServers.OpenProject.text"), actionId = "Docker.RemoteServers.OpenProject")

      // Start, Restart, Stop container buttons
      dockerContainerActionButton(name = DockerBundle.message("DockerContainerDashboardTab.button.start"), actionId = "Docker.RemoteServers.StartContainer")
      // Each button is shown only when isVisible accepts its registered action for this runtime.
      dockerContainerActionButton(name = DockerBundle.message("DockerContainerDashboardTab.button.restart"), actionId = "Docker.RemoteServers.RestartContainer")
      dockerContainerActionButton(name = DockerBundle.message("DockerContainerDashboardTab.button.stop"), actionId = "Docker.RemoteServers.StopContainer")

      // Terminal container button
      dockerContainerActionButton(name = DockerBundle.message("DockerContainerDashboardTab.button.terminal"), actionId = "Docker.RemoteServers.CreateTerminal")

      // Additional buttons: Files, Inspect, Copy Image Id, Copy Container Id
      additionalAction("Docker.RemoteServers.ShowContainerFiles")
      // Additional actions are added without the isVisible predicate that the buttons use.
      additionalAction("Docker.RemoteServers.InspectContainerOrImage")
      additionalAction("Docker.RemoteServers.CopyContainerImageId")
      additionalAction("Docker.RemoteServers.CopyContainerId")
    }
  }

  /**
   * A group counts as visible if any child, checked recursively, is visible; any other action is
   * treated as a ContainerActionBase.
   */
  private fun isVisible(action: AnAction): Boolean =
    when (action) {
      is DefaultActionGroup -> action.getChildren(ActionManager.getInstance()).any { isVisible(it) }
      else -> isVisible(action as ContainerActionBase)
    }

  /**
   * The action must be both visible and enabled for this runtime; a visible but disabled action
   * hides the button.
   */
  private fun isVisible(action: ContainerActionBase): Boolean =
    action.isVisible(this) && action.isEnabled(this)

  /**
   * The action id must be registered to the action manager
   */
  private fun Scaffold.SimpleSegment.dockerContainerActionButton(icon: Icon? = null, @Nls name: String? = null, actionId: String) {
    // The button is looked up by actionId, and isVisible is passed as the predicate that decides
    // whether it is shown.
    button(icon, name, actionId, ::isVisible)
  }

  /**
   * Transient statuses such as Stopping are not counted as stopped.
   */
  val isStopped: Boolean
    get() = status is DockerContainerStatus.Stopped

  /**
   * Matches only ports whose private and public numbers are equal: 8080:8080 matches 8080, while a
   * public 8081 mapped to private 8080 does not.
   */
  fun hasExposedPort(port: Int): Boolean =
    agentContainer.container.ports.any {
      it.privatePort == port && it.publicPort == port
    }

  /**
   * The agent's future is handed to runStatusTransition together with STARTING; restart uses
   * STARTING as well.
   */
  override fun startContainer(): CompletableFuture<Unit> =
    runStatusTransition(DockerTransitionStatus.STARTING,
      agentApplication.startContainer())

  override fun restartContainer(): CompletableFuture<Unit> =
    runStatusTransition(DockerTransitionStatus.STARTING,
      agentApplication.restartContainer())

  /**
   * Pause and unpause go straight to the agent without a transition status.
   */
  override fun pauseContainer(): CompletableFuture<Unit> =
    agentApplication.pauseContainer()

  override fun unpauseContainer(): CompletableFuture<Unit> =
    agentApplication.unpauseContainer()

  override fun stopContainerAsync(): CompletableFuture<Unit> =
    runStatusTransition(DockerTransitionStatus.STOPPING,
      agentApplication.stopContainer())

  override fun deleteContainer(): CompletableFuture<Unit> =
    runStatusTransition(DockerTransitionStatus.DELETING,
      agentApplication.deleteContainer())

  override fun showLog(showTimestamps: Boolean, tail: Int): CompletableFuture<DockerLogPipe> =
    agentApplication.showLog(showTimestamps, tail)

  override fun processesJson(): CompletableFuture<String> =
    agentApplication.computeProcessesJson()

  override fun attach(): CompletableFuture<DockerTerminalPipe> =
    agentApplication.attach()

  /**
   * The command string is split like a command line, so "ls -la '/my dir'" becomes ls, -la and /my
   * dir; asRoot runs it as user root, otherwise no user is passed.
   */
  override fun exec(command: String, asRoot: Boolean): CompletableFuture<DockerTerminalPipe> =
    agentApplication.exec(ParametersListUtil.parseToArray(command), user = if (asRoot) "root" else null)

  override fun captureExecOutput(command: Array<String>, includeErr: Boolean) =
    agentApplication.captureExecOutput(command, includeErr)

  override fun updateContainer(modifyConfig: (CreateContainerCmd) -> Unit) =
    agentApplication.updateContainer(modifyConfig)

  override fun toString(): String {
    // Prints the identity hash, the shortened id and all container names, for example "@1a2b id:
    // ..., [CNT]: [/web]".
    return "@${Integer.toHexString(hashCode())} id: ${DockerUtil.shortedId(id)}, [CNT]: ${myContainerNames.contentToString()}"
  }
}

/**
 * Builds the descriptor from the current container and the server of this runtime's context.
 */
@get:ApiStatus.Internal
val DockerApplicationRuntime.eelDescriptor: DockerEelDescriptor get() =
  agentContainer.getEelDescriptor(server)

/**
 * Each call creates a new status object. Restarting maps to Stopping, while Unknown, Created,
 * Exited and Gone all map to Stopped, so isStopped is true for each of them.
 */
private fun createStatusFromAgentContainer(agentApplication: DockerAgentContainer): DockerStatus = when (agentApplication.containerState.value) {
  // Up states
  DockerAgentContainerState.Running.Healthy -> DockerContainerStatus.Up.Healthy()
  // A health check that is still running maps to CheckHealthy rather than Healthy or Unhealthy.
  DockerAgentContainerState.Running.Unhealthy -> DockerContainerStatus.Up.Unhealthy()
  DockerAgentContainerState.Running.HealthCheckStarting -> DockerContainerStatus.Up.CheckHealthy()
  DockerAgentContainerState.Running.Plain -> DockerContainerStatus.Up.Running()

  // Paused state
  DockerAgentContainerState.Paused -> DockerContainerStatus.Paused()

  // Stopping state
  DockerAgentContainerState.Transient.Stopping, DockerAgentContainerState.Transient.Restarting -> DockerContainerStatus.Stopping()

  // Stopped states
  DockerAgentContainerState.Transient.Unknown, DockerAgentContainerState.Created,
  DockerAgentContainerState.Exited, DockerAgentContainerState.Gone -> DockerContainerStatus.Stopped()
}
