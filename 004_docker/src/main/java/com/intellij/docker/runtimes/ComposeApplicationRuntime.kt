/*
 * Models one Docker Compose project in the services view by combining the service runtimes and
 * networks that carry its project name, and runs compose CLI commands (start, stop, restart, down)
 * against it. Commands use the executor, work directory and pipe of the deferred runtime's compose
 * deployer when there is one, and otherwise an executor and TTY pipe owned by this runtime, so
 * output and cancellation reach the same console and process. Each lifecycle method first selects
 * the console tab and then wraps its command in runStatusTransition, while updateStatus rebuilds
 * the status from the services' container states. Companion helpers derive a compose project name
 * from env files, the process environment or the directory name.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.runtimes.DockerDeferredRuntime.Companion.getDeployer
import com.intellij.docker.runtimes.DockerRuntime.Companion.getDeferredRuntime
import com.intellij.docker.DockerComposeDownOptions
import com.intellij.docker.DockerComposeDownOptionsImpl
import com.intellij.docker.DockerComposeStatus
import com.intellij.docker.DockerStatus
import com.intellij.docker.DockerTransitionStatus
import com.intellij.docker.agent.cli.compose.AbstractDockerComposeCmdCliBuilder
import com.intellij.docker.agent.compose.cli.DockerComposeDownCliBuilder
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.agent.util.isComposeFilesLabelSupported
import com.intellij.docker.compose.cli.buildDownCommand
import com.intellij.docker.compose.cli.buildRestartCommand
import com.intellij.docker.compose.cli.buildStartCommand
import com.intellij.docker.compose.cli.buildStopCommand
import com.intellij.docker.compose.cli.toKind
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.deploy.DockerComposeDeployer
import com.intellij.docker.runtimes.presentation.ComposeApplicationRuntimePresentationInterface
import com.intellij.docker.runtimes.presentation.api.DockerParentRuntimePresentationInterface
import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.ui.scaffold.button
import com.intellij.docker.ui.utils.getComposeProjectIcon
import com.intellij.docker.ui.utils.withNaturalSorting
import com.intellij.docker.utils.makeTerminalPipeWithTty
import com.intellij.docker.view.details.DockerLoggingHandlerTab
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.docker.view.details.compose.DockerComposeProjectDashboardTab
import com.intellij.docker.view.selectDetailsTab
import com.intellij.execution.services.ServiceViewItemState
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.remoteServer.util.CloudNotifier
import com.intellij.remoteServer.util.ServerRuntimeException
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.text.nullize
import kotlin.io.path.name
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls

class ComposeApplicationRuntime(context: DockerRuntimeContext,
                                val composeProjectName: String,
                                project: Project)
  : DockerRuntimeBase(context, project),
    ComposeApplicationRuntimePresentationInterface,
    DockerParentRuntimePresentationInterface {

  /**
   * The dashboard tab is always added. The console tab is added only without a deferred runtime,
   * so the loggingPipe it attaches is then this runtime's own fallback pipe.
   */
  override val detailsProvider = DockerRuntimeDetailsProvider { tabManager ->
    buildList {
      add(DockerComposeProjectDashboardTab(tabManager, this@ComposeApplicationRuntime))
      if (this@ComposeApplicationRuntime.getDeferredRuntime() == null) {
        add(createConsoleTab(this@ComposeApplicationRuntime, tabManager).apply {
          attachPipe(loggingPipe)
        })
      }
    }
  }

  /**
   * Computed once on first access: the deployer's navigatable wins, otherwise navigation opens the
   * first compose file found in the local file system. If no deployer exists at that moment, the
   * fallback stays for this runtime's lifetime.
   */
  override val runtimeNavigatable by lazy {
    deployer?.getRuntimeNavigatable()
    ?: DockerRuntimeVirtualFileNavigatable(project) {
      composeFiles.firstOrNull()?.let { LocalFileSystem.getInstance().findFileByIoFile(it.toFile()) }
    }
  }

  /**
   * Re-resolved on every access; null when there is no deferred runtime or its deployer is not a
   * compose deployer.
   */
  private val deployer: DockerComposeDeployer?
    get() = this.getDeferredRuntime()?.let {
      it.getDeployer()
    } as? DockerComposeDeployer

  private val fallbackExecutor by lazy { ComposeCliExecutor(context) }

  /**
   * Falls back to one executor owned by this runtime when there is no deployer, so
   * cancelCurrentProcess acts on the same instance that runs the command.
   */
  private val executor: ComposeCliExecutor
    get() = deployer?.cliExecutor
            ?: fallbackExecutor

  /**
   * Null without a deployer, in which case executeCli passes no work directory to the executor.
   */
  private val workDirectory: String?
    get() = deployer?.workDirectory?.path

  /**
   * Reuses the deferred runtime's pipe so CLI output goes to the same console as the deployment.
   * Otherwise one cursorless TTY pipe is created on first use and shared by the console tab and
   * every command.
   */
  private val fallbackPipe by lazy { makeTerminalPipeWithTty().setShowCursor(false) }

  private val loggingPipe: DockerTerminalPipe.WithTty
    get() = this.getDeferredRuntime()?.pipe
            ?: fallbackPipe

  /**
   * Queried anew from the runtimes manager on each access, so callers that read it several times
   * may see different lists.
   */
  override val serviceRuntimes: List<ComposeServiceRuntime> get() = context.runtimesManager.findComposeServices(composeProjectName)

  /**
   * A network belongs to this project only when its compose project label equals
   * composeProjectName; networks without labels never match.
   */
  val networks get() = context.runtimesManager.networks.values
    .filter {
      it.network.labels?.get("com.docker.compose.project") == composeProjectName
    }

  /**
   * Union of every service's compose files with duplicates dropped, keeping first-seen order, so
   * the first entry comes from the first service that lists any.
   */
  val composeFiles: List<Path> get() = serviceRuntimes.flatMap { it.composeFiles }.distinct()

  override val presentableName: String get() = "Docker-compose: $composeProjectName"

  /**
   * Services and networks are sorted separately, and all services come before any network.
   */
  override val children: List<DockerRuntimePresentationInterface>
    get() = withNaturalSorting(serviceRuntimes) + withNaturalSorting(networks)

  override fun getNodePresentation(state: ServiceViewItemState): PresentationData {
    return ComposePresentableDelegate(this).getNodePresentation(state)
  }

  override fun getHeaderComponent(scaffold: Scaffold): Scaffold.SimpleSegment {
    return scaffold.segment {
      textFragment {
        icon = status.icon
        append(presentableName, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
      }
      textFragment {
        val runtimes = serviceRuntimes
        // Counts services with at least one running container, e.g. 2 of 3 services running gives
        // the arguments 2 and 3.
        val state = runtimes.count { it.isAnyContainerRunning() }
        append(DockerBundle.message(
          "Docker.running.state",
          state, runtimes.size
        ),
               SimpleTextAttributes.REGULAR_ATTRIBUTES)
      }
      // Each button's enabled predicate is re-evaluated by the scaffold; Start All is offered only
      // while some service is not running, and Down only while some service still has containers.
      button("Docker.RemoteServers.StartAllComposeApp") { isValidRuntime() && !isAllServicesRunning() }
      button("Docker.RemoteServers.RestartComposeApp") { isValidRuntime() && isAnyServiceRunning() }
      button("Docker.RemoteServers.StopComposeApp") { isValidRuntime() && isAnyServiceRunning() }
      button("Docker.RemoteServers.DownComposeApp") { isValidRuntime() && !isAllServicesWithoutContainers() }
    }
  }

  /**
   * JvmOverloads generates Java overloads for the defaulted parameters; a caller may pass a null
   * pipe explicitly instead of the shared loggingPipe.
   */
  @JvmOverloads
  @Throws(ServerRuntimeException::class)
  internal suspend fun executeCli(cliBuilder: AbstractDockerComposeCmdCliBuilder<*>,
                                  pipe: DockerTerminalPipe.WithTty? = loggingPipe,
                                  additionalEnvs: Map<String, String> = emptyMap()): Unit = executor.executeCli(
    cliBuilder,
    workDirectory,
    pipe,
    additionalEnvs
  )

  fun cancelCurrentProcess() {
    // Tab selection touches UI, so it happens only when called on the dispatch thread;
    // cancellation itself runs from any thread on the same executor that runs commands.
    if (ApplicationManager.getApplication().isDispatchThread) {
      selectConsoleTab(this)
    }
    executor.cancelCurrentProcess()
  }

  /**
   * With no services that have containers this is true, since none is vacuously satisfied.
   */
  private fun isAllServicesStopped() = servicesWithContainers.none { it.isAnyContainerRunning() }

  @Throws(ServerRuntimeException::class)
  override suspend fun startAllServices() {
    // The whole body runs on the EDT, which the console-tab selection needs before the transition
    // starts.
    withContext(Dispatchers.EDT) {
      val command = buildStartCommand(context.serverConfiguration).apply {
        withFiles(composeFiles)
        withProjectName(composeProjectName)
      }
      selectConsoleTab(this@ComposeApplicationRuntime)
      runStatusTransition(DockerTransitionStatus.STARTING,
                          ComposeApplicationRuntimeStartAllServicesClosure2x1x1(this@ComposeApplicationRuntime, command))
    }
  }

  @Throws(ServerRuntimeException::class)
  suspend fun stopAllServices() {
    val command = buildStopCommand(context.serverConfiguration).apply {
      withProjectName(composeProjectName)
      withFiles(composeFiles)
    }
    selectConsoleTab(this)
    runStatusTransition(DockerTransitionStatus.STOPPING) {
      executeCli(command)
    }
  }

  suspend fun down(downOptions: DockerComposeDownOptions? = null) {
    selectConsoleTab(this)
    runStatusTransition(DockerTransitionStatus.DELETING) {
      executeCli(downCommand(downOptions))
    }
  }

  @Throws(ServerRuntimeException::class)
  suspend fun restartAllRunningServices() {
    val command = buildRestartCommand(context.serverConfiguration).apply {
      // Only services whose status is UP are named, so stopped services are not started by a
      // restart.
      withServices(
        *serviceRuntimes.filter { it.serviceStatus == ComposeServiceStatus.UP }.map { it.serviceName }.toTypedArray())
      withProjectName(composeProjectName)
      withFiles(composeFiles)
    }
    selectConsoleTab(this)
    runStatusTransition(DockerTransitionStatus.STARTING) {
      executeCli(command)
    }
  }

  @Throws(ServerRuntimeException::class)
  private fun downCommand(downOptions: DockerComposeDownOptions?): DockerComposeDownCliBuilder {
    return buildDownCommand(context.serverConfiguration)
      .withFiles(composeFiles)
      .withProjectName(composeProjectName)
      .withRemoveVolumes(
        (downOptions ?: (deployer?.deployInfo?.downOptions) ?: DockerComposeDownOptionsImpl()).isRemoveVolumesOnComposeDown
      )
      .withRemoveOrphans(
        (downOptions ?: (deployer?.deployInfo?.downOptions) ?: DockerComposeDownOptionsImpl()).removeOrphansOnComposeDown
      )
      .withRemoveImages((downOptions ?: (deployer?.deployInfo?.downOptions) ?: DockerComposeDownOptionsImpl()).removeImagesOnComposeDown.toKind())
      .withEnvFiles(deployer?.deployInfo?.envFiles ?: emptyList())
  }

  internal fun updateStatus() {
    runtimeStatusState.value = createStatus()
  }

  /**
   * Branches are checked top to bottom and the first match wins; e.g. a running project where one
   * container is unhealthy and another healthy reports UNHEALTHY, because that check precedes the
   * healthy one.
   */
  private fun createStatus(): DockerStatus {
    return when {
      isAllServicesWithoutContainers() -> DockerStatus.create(
        getComposeProjectIcon(ComposeServiceStatus.WITHOUT_CONTAINERS)
      ) { "" }

      // Reports an unsupported compose version only when not a single service's version supports
      // the compose-files label.
      serviceRuntimes.none { isComposeFilesLabelSupported(it.composeVersion) } ->
        DockerComposeStatus.Project(
          ComposeServiceStatus.ERROR,
          DockerBundle.messagePointer("DockerComposeApplication.unsupported.version.message")
        )

      !isValidRuntime() ->
        DockerComposeStatus.Project(ComposeServiceStatus.ERROR)

      isAllServicesStopped() ->
        DockerComposeStatus.Project(ComposeServiceStatus.STOPPED)

      servicesWithContainers.any { it.isAnyContainerUnhealthy() } ->
        DockerComposeStatus.Project(
          ComposeServiceStatus.UNHEALTHY,
          null,
          DockerBundle.messagePointer("Container.health.status.unhealthy")
        )

      servicesWithContainers.any { it.isAnyContainerHealthy() } ->
        DockerComposeStatus.Project(
          ComposeServiceStatus.HEALTHY,
          null,
          DockerBundle.messagePointer("Container.health.status.healthy")
        )

      else ->
        DockerComposeStatus.Project(ComposeServiceStatus.UP)
    }
  }

  /**
   * Returns the first service with an exactly equal name, or null.
   */
  fun findService(@Nls serviceName: String) = serviceRuntimes.find { it.serviceName == serviceName }

  companion object {
    /**
     * JvmField exposes the notifier to Java as a plain static field.
     */
    @JvmField
    val COMPOSE_NOTIFIER = CloudNotifier("docker-compose")

    internal fun selectConsoleTab(runtime: DockerRuntime) {
      selectDetailsTab(runtime, DockerBundle.message("ConsoleTab.title"))
    }

    internal fun createConsoleTab(runtime: DockerRuntime,
                                  tabManager: DockerTabManager) =
      DockerLoggingHandlerTab.Piped(tabManager, runtime, DockerBundle.messagePointer("ConsoleTab.title"), false)

    /**
     * Resolution order: the first listed env file (or, with none listed, the default ".env") that
     * defines COMPOSE_PROJECT_NAME wins, then the process environment variable (blank counts as
     * unset), then the sanitized work directory name.
     */
    fun computeEnvVarAwareProjectName(workDirectory: Path, envFileNames: List<String> = emptyList()): String {
      // For example, with no env file defining the name and the variable unset, a work directory
      // "My App" yields "myapp".
      return tryFindProjectNameInEnvFiles(workDirectory, envFileNames)
             ?: System.getenv("COMPOSE_PROJECT_NAME").nullize(true)
             ?: computeErasedProjectName(workDirectory.name)
    }

    /**
     * An empty list reads the default ".env" in the work directory.
     */
    private fun tryFindProjectNameInEnvFiles(workDirectory: Path, envFileNames: List<String> = emptyList()): String? {
      // Listed files are tried in order and the default ".env" is not consulted when a list is
      // given.
      if (envFileNames.isEmpty()) return tryFindProjectNameInEnvFile(workDirectory)
      for (envFileName in envFileNames) {
        val name = tryFindProjectNameInEnvFile(workDirectory, envFileName)
        if (name != null) return name
      }
      return null
    }

    private fun tryFindProjectNameInEnvFile(workDirectory: Path, envFileName: String? = null): String? {
      // A listed name is resolved against the work directory, so relative names are read relative
      // to it.
      val envFilePath = workDirectory.resolve(envFileName ?: ".env")
      // The file is looked up in the VFS without a refresh, so it reflects the file system as the
      // VFS last saw it.
      val envFile = VfsUtil.findFile(envFilePath, false)
      // A directory or missing file gives null. Otherwise the first line that starts with the key
      // after trimming is used, and its value is the trimmed text after the first "=", e.g.
      // "COMPOSE_PROJECT_NAME = demo " gives "demo".
      return envFile?.takeIf { !it.isDirectory }
        ?.inputStream?.bufferedReader()?.readLines()
        ?.find { it.trim().startsWith("COMPOSE_PROJECT_NAME") }?.substringAfter("=")?.trim()
    }

    /**
     * Removes every run of characters other than ASCII letters, digits, hyphen and underscore,
     * then lowercases, e.g. "My App.v2" becomes "myappv2".
     */
    fun computeErasedProjectName(name: String): String {
      return StringUtil.toLowerCase(name.replace(Regex("[^a-zA-Z0-9-_]+"), ""))
    }
  }
}
