/*
 * Models one Docker Compose service inside a compose application, derives its status from its
 * containers and runs compose CLI commands scoped to that service. Each command starts from a
 * builder made with the parent's server configuration and is narrowed to serviceName. fillBuilder
 * then adds the parent's compose files and project name, and parent.executeCli runs it. All output
 * goes to one lazily created TTY pipe, which the console tab also attaches to. Status flows
 * upward: updateParentAndSelfStatus stores this runtime's status first and then asks the parent to
 * update.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.DockerComposeStatus
import com.intellij.docker.getPathToStore
import com.intellij.docker.DockerTransitionStatus
import com.intellij.docker.agent.cli.compose.AbstractDockerComposeCmdCliBuilder
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.agent.util.ComposeVersion
import com.intellij.docker.agent.util.isComposeFilesLabelSupported
import com.intellij.docker.compose.ComposeNavigatableHelper
import com.intellij.docker.compose.cli.buildBuildCommand
import com.intellij.docker.compose.cli.buildExecCommand
import com.intellij.docker.compose.cli.buildPullCommand
import com.intellij.docker.compose.cli.buildRestartCommand
import com.intellij.docker.compose.cli.buildRmCommand
import com.intellij.docker.compose.cli.buildRunCommand
import com.intellij.docker.compose.cli.buildStartCommand
import com.intellij.docker.compose.cli.buildStopCommand
import com.intellij.docker.compose.cli.buildUpCommand
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.presentation.ComposeServiceRuntimePresentationInterface
import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.docker.ui.utils.withNaturalSorting
import com.intellij.docker.utils.makeTerminalPipeWithTty
import com.intellij.docker.view.details.DockerLoggingHandlerTab
import com.intellij.execution.services.ServiceViewItemState
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.platform.clouds.CloudsBundle
import com.intellij.psi.PsiElement
import com.intellij.util.io.await
import java.io.File
import java.nio.file.Path
import org.jetbrains.annotations.ApiStatus

abstract class ComposeServiceRuntime(context: DockerRuntimeContext, val serviceName: String, val composeVersion: ComposeVersion, project: Project)
  : DockerRuntimeBase(context, project), ComposeServiceRuntimePresentationInterface {

  override val presentableName: String = serviceName

  /**
   * Builds a single non-closeable console tab bound to myPipe, so output of every CLI command
   * issued by this runtime shows up there.
   */
  override val detailsProvider = DockerRuntimeDetailsProvider {
    listOf(
      DockerLoggingHandlerTab.Piped(it, this, CloudsBundle.messagePointer("ConsoleTab.title"), closeable = false).also { loggingHandlerTab ->
        loggingHandlerTab.attachPipe(myPipe)
      }
    )
  }

  /**
   * Lazy, so whichever comes first, the console tab or a command, creates the pipe, and both share
   * the same instance afterwards.
   */
  private val myPipe: DockerTerminalPipe.WithTty by lazy {
    makeTerminalPipeWithTty().setShowCursor(false)
  }

  /**
   * Supplied by subclasses; containers may be empty, which the status logic below handles as its
   * own case.
   */
  abstract val parent: ComposeApplicationRuntime
  abstract val containers: List<DockerApplicationRuntime>
  abstract val composeFiles: Set<Path>
  val countOfContainers: Int
    get() = containers.size

  /**
   * Same containers, naturally sorted by the helper, for display as child nodes.
   */
  val children: List<DockerRuntimePresentationInterface>
    get() = containers.withNaturalSorting()

  override fun getNodePresentation(state: ServiceViewItemState): PresentationData {
    return ComposePresentableDelegate(this).getNodePresentation(state)
  }

  /**
   * A coarser status than createStatus with no health or version checks: UP as soon as any
   * container runs, e.g. one of three running gives UP.
   */
  val serviceStatus: ComposeServiceStatus
    get() {
      if (containers.isEmpty()) return ComposeServiceStatus.WITHOUT_CONTAINERS
      return if (isAnyContainerRunning()) ComposeServiceStatus.UP else ComposeServiceStatus.STOPPED
    }

  /**
   * The own status is stored before the parent is told to update, so the parent's update runs
   * after this service's new value is in place.
   */
  internal fun updateParentAndSelfStatus() {
    runtimeStatusState.value = createStatus()
    parent.updateStatus()
  }

  protected fun createStatus(): DockerComposeStatus.Service {
    // Reads the abstract getter once, so every check below sees the same list.
    val containers = containers
    if (containers.isEmpty()) {
      // The multi-container flag is always false here, because the list is empty.
      return DockerComposeStatus.Service(ComposeServiceStatus.WITHOUT_CONTAINERS, containers.size > 1)
    }

    // An unsupported compose version yields ERROR before any container state is looked at.
    if (!isComposeFilesLabelSupported(composeVersion)) {
      return DockerComposeStatus.Service(
        ComposeServiceStatus.ERROR,
        containers.size > 1,
        DockerBundle.messagePointer("DockerComposeService.unsupported.version.message")
      )
    }

    // True only when no container is running; with one of three running, the code goes on to the
    // health checks.
    val isAnyContainerStopped = containers.none { it.isRunning }
    if (isAnyContainerStopped) {
      return DockerComposeStatus.Service(
        ComposeServiceStatus.STOPPED,
        containers.size > 1,
        DockerBundle.messagePointer("ComposeServiceRuntime.status.stopped")
      )
    }

    // At least one container is running
    return if (isAnyContainerUnhealthy()) {
      val statusMessage = DockerBundle.messagePointer("Container.health.status.unhealthy")
      DockerComposeStatus.Service(
        ComposeServiceStatus.UNHEALTHY,
        containers.size > 1,
        suffix = statusMessage
      )
    }
    else if (isAnyContainerHealthy()) {
      val statusMessage = DockerBundle.messagePointer("Container.health.status.healthy")
      DockerComposeStatus.Service(
        ComposeServiceStatus.HEALTHY,
        containers.size > 1,
        suffix = statusMessage
      )
    }
    else {
      // Running containers without an unhealthy or healthy result fall back to plain UP.
      DockerComposeStatus.Service(ComposeServiceStatus.UP, containers.size > 1)
    }
  }

  override fun toString(): String =
    "@${Integer.toHexString(hashCode())} id: $serviceName, [SRV]"

  /**
   * Null when no helper instance exists; the PSI lookup is deferred by an inner lazy until the
   * navigatable first needs it.
   */
  protected override val runtimeNavigatable: DockerRuntimeNavigatable? by lazy {
    ComposeNavigatableHelper.getInstance()?.let { helper ->
      val composeService = lazy {
        findComposeService(helper, project, serviceName, composeFiles)
      }
      ComposeServiceRuntimeRuntimeNavigatableClosure2x1(composeService)
    }
  }

  /**
   * Deletes one container at a time, awaiting each deletion before starting the next.
   */
  suspend fun deleteAllContainers(): Unit {
    for (container: DockerApplicationRuntime in containers) {
      container.deleteContainer().await()
    }
  }

  /**
   * Negative counts are clamped, e.g. -2 becomes 0; detached mode lets up return instead of
   * staying attached to the containers.
   */
  suspend fun scaleService(number: Int): Unit {
    val command =
      buildUpCommand(parent.context.serverConfiguration)
        .withDetached(true)
        .withServices(serviceName)
        .withServiceScaled(serviceName, number.coerceAtLeast(0))
    // Unlike start or stop, scaling runs without a status transition.
    parent.executeCli(command.fillBuilder(parent), myPipe)
  }

  suspend fun startService(): Unit {
    val command = buildStartCommand(parent.context.serverConfiguration).withServices(serviceName)
    // The transition status is shown while the CLI call runs.
    runStatusTransition(DockerTransitionStatus.STARTING) {
      parent.executeCli(command.fillBuilder(parent), myPipe)
    }
  }

  suspend fun stopService(): Unit {
    val command = buildStopCommand(parent.context.serverConfiguration).withServices(serviceName)
    runStatusTransition(DockerTransitionStatus.STOPPING) {
      parent.executeCli(command.fillBuilder(parent), myPipe)
    }
  }

  suspend fun restartService(): Unit {
    val command = buildRestartCommand(parent.context.serverConfiguration).withServices(serviceName)
    // Restart reuses the STARTING transition.
    runStatusTransition(DockerTransitionStatus.STARTING) {
      parent.executeCli(command.fillBuilder(parent), myPipe)
    }
  }

  suspend fun pullService(): Unit {
    val command = buildPullCommand(parent.context.serverConfiguration).withServices(serviceName)
    parent.executeCli(command.fillBuilder(parent), myPipe)
  }

  suspend fun buildService(pull: Boolean = false): Unit {
    // When pull is true, the build flag asks compose to pull newer base images.
    val command = buildBuildCommand(parent.context.serverConfiguration).withPull(pull).withServices(serviceName)
    parent.executeCli(command.fillBuilder(parent), myPipe)
  }

  suspend fun deleteService(stop: Boolean = false, force: Boolean = false): Unit {
    // stop and force go straight to the rm builder; both default to false.
    val command = buildRmCommand(parent.context.serverConfiguration)
      .withStop(stop)
      .withForce(force)
      .withServices(serviceName)
    runStatusTransition(DockerTransitionStatus.DELETING) {
      parent.executeCli(command.fillBuilder(parent), myPipe)
    }
  }

  suspend fun executeCommand(cmd: Array<String>): Unit {
    // Runs inside an existing container of the service, unlike runCommandInNewContainer.
    val command = buildExecCommand(parent.context.serverConfiguration).withCmd(cmd).withService(serviceName)
    parent.executeCli(command.fillBuilder(parent), myPipe)
  }

  /**
   * Runs the given command in a new container for the service.
   */
  @Suppress("SpellCheckingInspection")
  @ApiStatus.Internal
  suspend fun runCommandInNewContainer(cmd: Array<String>): Unit {
    val command = buildRunCommand(parent.context.serverConfiguration).withCmd(cmd).withService(serviceName)
    parent.executeCli(command.fillBuilder(parent), myPipe)
  }

  suspend fun upService(detached: Boolean = false): Unit {
    val command = buildUpCommand(parent.context.serverConfiguration).withServices(serviceName).withDetached(detached)
    runStatusTransition(DockerTransitionStatus.STARTING) {
      parent.executeCli(command.fillBuilder(parent), myPipe)
    }
  }

  /**
   * Generic over the builder type, so the chained calls keep the concrete builder. It uses the
   * parent's compose files and project name, not this service's composeFiles.
   */
  private fun <T : AbstractDockerComposeCmdCliBuilder<T>> T.fillBuilder(parentRuntime: ComposeApplicationRuntime): T =
    this
      .withFiles(parentRuntime.composeFiles)
      .withProjectName(parentRuntime.composeProjectName)

  companion object {
    // Returns null when the project is disposed or no helper is given. Otherwise each file is
    // searched and the last match is kept: if both a and b define the service, b's element is
    // returned.
    private fun findComposeService(helper: ComposeNavigatableHelper?, project: Project, serviceName: String, files: Iterable<Path>): PsiElement? {
      if (project.isDisposed) {
        return null
      }
      return helper?.let {
        files.asSequence()
          .mapNotNull { file -> helper.findComposeService(project, file.toFile(), serviceName) }
          .lastOrNull()
      }
    }

    private suspend fun isServiceExist(project: Project, serviceName: String, files: Set<Path>): Boolean =
      readAction {
        findComposeService(ComposeNavigatableHelper.getInstance(), project, serviceName, files) != null
      }

    private fun Collection<File>.joinToShortenedPathsIfPossible(project: Project?): String =
      joinToString(", ") { file ->
        project?.let { getPathToStore(it, file) } ?: file.path
      }
  }
}
