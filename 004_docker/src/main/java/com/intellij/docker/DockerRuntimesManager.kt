/*
 * Keeps an in-memory model of one Docker server's images, containers, volumes, networks, compose
 * projects and services, and of deployments still in progress, and keeps the service view in step
 * with that model. A suspend factory loads the first lists from the agent. The init block then
 * turns agent events into model actions, which one coroutine applies in arrival order, each
 * followed by a presentation refresh. Presentation refreshes go through a second, debounced
 * channel. Deployments are wrapped in deferred runtimes, held by name until they finish and then
 * moved into the model. getRuntimes rebuilds the compose grouping from container data and
 * synchronized compose files on every call.
 */
package com.intellij.docker

import com.intellij.docker.runtimes.isContainsContainers
import com.intellij.docker.runtimes.DockerDeferredRuntime.Companion.getDeployer
import com.intellij.docker.runtimes.DockerDeferredRuntime.Companion.setDeployer
import com.intellij.docker.runtimes.DockerDeferredRuntime.Companion.setDeploymentTask
import com.intellij.docker.runtimes.DockerRuntime.Companion.getDeferredRuntime
import com.github.dockerjava.api.model.ContainerMount
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentImage
import com.intellij.docker.agent.DockerAgentNetwork
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.before.DockerBeforeRunEnabler
import com.intellij.docker.compose.ComposeFilesSynchronizedWithServiceView
import com.intellij.docker.compose.ComposeNavigatableHelper
import com.intellij.docker.deploymentSource.DockerComposeDeploymentSourceType
import com.intellij.docker.deploymentSource.DockerFileDeploymentSourceType
import com.intellij.docker.deploymentSource.DockerImageDeploymentSourceType
import com.intellij.docker.deploymentSource.DockerSingletonDeploymentSourceType
import com.intellij.docker.runtimes.ComposeApplicationRuntime
import com.intellij.docker.runtimes.ComposeServiceNonPhysicalRuntime
import com.intellij.docker.runtimes.ComposeServiceRuntime
import com.intellij.docker.runtimes.ComposeServiceRuntimeImpl
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerDeferredRuntime
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.runtimes.DockerImageRuntimeImpl
import com.intellij.docker.runtimes.DockerNetworkRuntime
import com.intellij.docker.runtimes.DockerNetworkRuntimeImpl
import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.runtimes.DockerRuntimeBase
import com.intellij.docker.runtimes.DockerRuntimeContext
import com.intellij.docker.runtimes.DockerServerRuntime
import com.intellij.docker.runtimes.DockerVolumeRuntime
import com.intellij.docker.runtimes.DockerVolumeRuntimeImpl
import com.intellij.docker.runtimes.deploy.DockerComposeDeployer
import com.intellij.docker.runtimes.deploy.DockerContainerOrImageDeployer
import com.intellij.docker.runtimes.deploy.DockerDeployer
import com.intellij.docker.runtimes.deploy.computeComposeProjectName
import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.docker.ui.utils.asNlsSafe
import com.intellij.docker.ui.utils.getDeploymentName
import com.intellij.docker.utils.getOrEmptyArrayAndLogException
import com.intellij.docker.utils.startDebuggerIfPossible
import com.intellij.docker.utils.toPsiFile
import com.intellij.docker.view.DockerMainServiceViewContributor
import com.intellij.docker.view.DockerTreeFilter
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.remoteServer.runtime.deployment.DeploymentTask
import com.intellij.util.messages.MessageBusConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls

/**
 * The constructor is private, so instances come only from createInstance, which fetches the agent
 * data first and hands the finished arrays in.
 */
class DockerRuntimesManager private constructor(
  private val serverRuntime: DockerServerRuntime,
  internal val project: Project,
  internal val scope: CoroutineScope,
  images: Array<DockerAgentImage>,
  containers: Array<DockerAgentContainer>,
  volumes: Array<DockerAgentVolume>,
  networks: Array<DockerAgentNetwork>,
) : Disposable {

  companion object {

    internal val logger: Logger = Logger.getInstance(DockerRuntimesManager::class.java)

    /**
     * Asks the server's agent for images, containers, volumes and networks one after another,
     * unwraps each result with getOrEmptyArrayAndLogException (asError = true), and only then
     * builds the manager, so every map below starts populated.
     */
    internal suspend fun createInstance(
      serverRuntime: DockerServerRuntime,
      project: Project,
      scope: CoroutineScope,
    ): DockerRuntimesManager {
      val agent = serverRuntime.agent
      val images: Array<DockerAgentImage> = agent.obtainImages()
        .getOrEmptyArrayAndLogException(asError = true, logger = logger)
      val containers: Array<DockerAgentContainer> = agent.obtainContainers()
        .getOrEmptyArrayAndLogException(asError = true, logger = logger)
      val volumes: Array<DockerAgentVolume> = agent.obtainVolumes()
        .getOrEmptyArrayAndLogException(asError = true, logger = logger)
      val networks: Array<DockerAgentNetwork> = agent.obtainNetworks()
        .getOrEmptyArrayAndLogException(asError = true, logger = logger)
      return DockerRuntimesManager(serverRuntime, project, scope, images, containers, volumes, networks)
    }
  }

  /**
   * Properties initialise in declaration order, and every runtime built below receives this
   * context, so it must stay declared above the maps.
   */
  val context: DockerRuntimeContext = DockerRuntimeContext.createFor(serverRuntime, this)

  /**
   * Built from the constructor's image list; updateImages later looks entries up and adds them by
   * imageId, so its key must match the one toConcurrentMap produces here.
   */
  internal val myImages: DisposeOnRemoveMap<String, DockerImageRuntimeImpl> =
    DisposeOnRemoveMap(
      images.map { DockerImageRuntimeImpl(context, it, project) }.toConcurrentMap(), this)

  internal val myContainers: DisposeOnRemoveMap<String, DockerApplicationRuntime> =
    DisposeOnRemoveMap(
      containers.map { DockerApplicationRuntime(context, it, project) }.toConcurrentMap(), this)

  /**
   * computeAttachedVolumes reads myContainers, so this map has to be declared after myContainers
   * or the volumes would see an uninitialised field.
   */
  internal val myVolumes: DisposeOnRemoveMap<String, DockerVolumeRuntimeImpl> =
    DisposeOnRemoveMap(
      volumes.map { volume -> DockerVolumeRuntimeImpl(context, volume, project).computeAttachedVolumes() }.toConcurrentMap(),
      this)

  internal val myNetworks: DisposeOnRemoveMap<String, DockerNetworkRuntimeImpl> =
    DisposeOnRemoveMap(
      networks.map { DockerNetworkRuntimeImpl(context, it, project) }.toConcurrentMap(), this)

  /**
   * Two levels: compose project name, then service name, then service runtime; the inner maps are
   * created on demand in createComposeRuntimeIfAbsent.
   */
  private val myComposeServices: DisposeOnRemoveMap<String, DisposeOnRemoveMap<String, ComposeServiceRuntime>> =
    DisposeOnRemoveMap(ConcurrentHashMap(), this)

  /**
   * Keyed by presentable name, so two deployments with the same name share one slot and the later
   * registration replaces the earlier one.
   */
  private val myDeferredRuntimes: ConcurrentHashMap<String, DockerDeferredRuntime<*>> = ConcurrentHashMap()

  private val myComposeProjects: DisposeOnRemoveMap<String, ComposeApplicationRuntime> =
    DisposeOnRemoveMap(ConcurrentHashMap(), this)
  /**
   * Holds container ids between an Updating event and an UpdateFailed event; while an id is
   * present, its Start, Create, Destroy and state events are not queued.
   */
  internal val myUpdatingContainers = ConcurrentLinkedQueue<String>()

  /**
   * Lazy, so the group list is built on the first read of runtimeGroups and not while the
   * constructor runs.
   */
  private val myRuntimeGroups: DisposeOnRemoveCollection<DockerGroupRuntime<out DockerRuntimeBase>> by lazy {
    DisposeOnRemoveCollection(sequence(DockerRuntimesManagerMyRuntimeGroupsClosure2x1(this)).toMutableList(), this)
  }

  /**
   * The connection is tied to this disposable, so the subscription ends when the manager is
   * disposed.
   */
  private val myBusConnection: MessageBusConnection = project.messageBus.connect(this)
  /**
   * trySend on a buffered channel never suspends: when the buffer is full or the channel is
   * closed, the action is dropped and the caller continues.
   */
  private val myRefreshPresentationActionsChannel: Channel<PresentationRefreshAction> = Channel(Channel.BUFFERED)
  private val myRefreshModelActionsChannel: Channel<ModelRefreshAction> = Channel(Channel.BUFFERED)

  init {
    myBusConnection.subscribe(
      ComposeFilesSynchronizedWithServiceView.TOPIC,
      Runnable {
        refreshServerRuntimePresentation(trace = { "refresh on event from ComposeFilesSynchronizedWithServiceView.TOPIC" })
      }
    )
    // A single consumer applies model actions strictly one at a time, so event-driven model
    // changes never overlap each other; the loop ends once dispose closes the channel.
    scope.launch {
      myRefreshModelActionsChannel.consumeEach { action ->
        action.block()
        refreshServerRuntimePresentation(trace = { "refresh on docker event ${action.event}" })
      }
    }
    // Example: three plain refreshes sent 50 ms apart produce one run, 200 ms after the third. An
    // action with runImmediately gets a 0 ms timeout and is emitted at once, replacing any plain
    // refresh still waiting.
    scope.launch {
      // actions carrying a follow-up are applied at once, plain refreshes are debounced
      myRefreshPresentationActionsChannel
        .consumeAsFlow()
        .debounce { if (it.runImmediately) 0L else 200L }
        .collect(DockerRuntimesManagerClosure3x2)
    }
    // The listener only queues work or touches myUpdatingContainers, so no model change runs on
    // the listener's thread; volume Mount and Unmount are ignored, and Unknown events are only
    // logged at debug level.
    context.agent.attachEventListener { e ->
      when (e) {
        is DockerEvent.Container -> when (e) {
          is DockerEvent.Container.Start, is DockerEvent.Container.Create -> if (!myUpdatingContainers.contains(e.elementId)) {
            myRefreshModelActionsChannel.trySend(ModelRefreshAction(e, DockerRuntimesManagerClosure4x1(this, e)))
          }
          is DockerEvent.Container.Destroy -> if (!myUpdatingContainers.contains(e.elementId)) {
            myRefreshModelActionsChannel.trySend(ModelRefreshAction(e, DockerRuntimesManagerClosure4x2(this, e)))
          }
          is DockerEvent.Container.Updating -> myUpdatingContainers.add(e.elementId)
          is DockerEvent.Container.UpdateFailed -> myUpdatingContainers.remove(e.elementId)
          is DockerEvent.Container.Updated -> myRefreshModelActionsChannel.trySend(ModelRefreshAction(e, DockerRuntimesManagerClosure4x3(e, this)))
          is DockerEvent.Container.Pause,
          is DockerEvent.Container.Unpause,
          is DockerEvent.Container.Restart,
          is DockerEvent.Container.Die,
          is DockerEvent.Container.Kill,
          is DockerEvent.Container.Stop,
          is DockerEvent.Container.Healthy,
          is DockerEvent.Container.Unhealthy -> if (!myUpdatingContainers.contains(e.elementId)) {
            myRefreshModelActionsChannel.trySend(ModelRefreshAction(e, DockerRuntimesManagerClosure4x4(this, e)))
          }
          is DockerEvent.Container.Unknown -> logger.debug("Unknown container event type: $e")
        }
        is DockerEvent.Image -> when (e) {
          is DockerEvent.Image.Pull, is DockerEvent.Image.Tag ->
            myRefreshModelActionsChannel.trySend(ModelRefreshAction(e, DockerRuntimesManagerClosure4x5(this)))
          is DockerEvent.Image.Delete, is DockerEvent.Image.Prune ->
            myRefreshModelActionsChannel.trySend(ModelRefreshAction(e, DockerRuntimesManagerClosure4x6(this)))
          is DockerEvent.Image.Untag -> myRefreshModelActionsChannel.trySend(ModelRefreshAction(e, DockerRuntimesManagerClosure4x7(this, e)))
          is DockerEvent.Image.Unknown -> logger.debug("Unknown image event type: $e")
        }
        is DockerEvent.Volume -> when (e) {
          is DockerEvent.Volume.Create -> myRefreshModelActionsChannel.trySend(ModelRefreshAction(e, DockerRuntimesManagerClosure4x8(this)))
          is DockerEvent.Volume.Destroy, is DockerEvent.Volume.Prune ->
            myRefreshModelActionsChannel.trySend(ModelRefreshAction(e, DockerRuntimesManagerClosure4x9(this)))
          is DockerEvent.Volume.Mount, is DockerEvent.Volume.Unmount -> Unit
          is DockerEvent.Volume.Unknown -> logger.debug("Unknown volume event type: $e")
        }
        is DockerEvent.Network -> when (e) {
          is DockerEvent.Network.Create, is DockerEvent.Network.Connect, is DockerEvent.Network.Disconnect ->
            myRefreshModelActionsChannel.trySend(ModelRefreshAction(e, DockerRuntimesManagerClosure4x10(this, e)))
          is DockerEvent.Network.Destroy, is DockerEvent.Network.Remove ->
            myRefreshModelActionsChannel.trySend(ModelRefreshAction(e, DockerRuntimesManagerClosure4x11(this, e)))
          is DockerEvent.Network.Unknown -> logger.debug("Unknown network event type: $e")
        }
        is DockerEvent.Unknown -> logger.debug("Unknown event type: $e")
      }
    }
  }

  /**
   * Each read filters through DockerTreeFilter and copies into a new map, so callers get a
   * snapshot that later model changes do not alter.
   */
  val images: Map<String, DockerImageRuntime> get() = myImages.filterValues(DockerTreeFilter.getInstance()::applyFilter).toMap()
  val containers: Map<String, DockerApplicationRuntime> get() = myContainers.filterValues(DockerTreeFilter.getInstance()::applyFilter).toMap()
  val volumes: Map<String, DockerVolumeRuntime> get() = myVolumes.filterValues(DockerTreeFilter.getInstance()::applyFilter).toMap()
  val networks: Map<String, DockerNetworkRuntime> get() = myNetworks.filterValues(DockerTreeFilter.getInstance()::applyFilter).toMap()

  /**
   * Linear scan over the deferred runtimes by uniqueId, not by the map key; returns null when none
   * matches.
   */
  internal fun getDeferredRuntimeById(runtimeId: UUID): DockerDeferredRuntime<*>? {
    return myDeferredRuntimes.values.find { it.uniqueId == runtimeId }
  }

  /**
   * Flattens every project's service map into one list and then applies the tree filter.
   */
  private val composeServiceRuntimes: List<ComposeServiceRuntime>
    get() {
      return myComposeServices.values
        .asSequence()
        .flatMap(DockerRuntimesManagerComposeServiceRuntimesClosure)
        .filter(DockerRuntimesManagerComposeServiceRuntimesClosure2(DockerTreeFilter.getInstance()))
        .toList()
    }

  /**
   * Derived from the filtered service list rather than from myComposeProjects, so a compose
   * project appears here only through at least one of its services.
   */
  val composeApplicationRuntimes: List<ComposeApplicationRuntime>
    get() {
      return composeServiceRuntimes
        .asSequence()
        .filter(DockerRuntimesManagerComposeApplicationRuntimesClosure(DockerTreeFilter.getInstance()))
        .map(DockerRuntimesManagerComposeApplicationRuntimesClosure2)
        .distinctBy(DockerRuntimesManagerComposeApplicationRuntimesClosure3)
        .toList()
    }

  /**
   * Groups are filtered on every read; getRuntimes calls this after it has rebuilt the compose
   * maps.
   */
  @PublishedApi
  internal val runtimeGroups: List<DockerGroupRuntime<out DockerRuntimeBase>>
    get() = myRuntimeGroups.filter(DockerTreeFilter.getInstance()::applyFilter).toList()

  /**
   * Closing both channels ends the two consumer coroutines started in init, and every later
   * trySend from refreshes or events is dropped.
   */
  override fun dispose() {
    myDeferredRuntimes.clear()
    myRefreshModelActionsChannel.close()
    myRefreshPresentationActionsChannel.close()
  }

  /**
   * Runs the block on the manager's scope, so it shares that scope's lifetime and cancellation.
   */
  internal fun launch(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit,
  ): Job {
    return scope.launch(context, start, block)
  }

  /**
   * Same as launch, but returns the block's result as a Deferred on the manager's scope.
   */
  internal fun <T> async(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> T,
  ): Deferred<T> {
    return scope.async(context, start, block)
  }

  /**
   * Unlike the public properties, these lookups skip DockerTreeFilter and return entries as
   * stored.
   */
  fun findComposeProject(name: String): ComposeApplicationRuntime? = myComposeProjects[name]
  fun findComposeService(project: String, service: String): ComposeServiceRuntime? = myComposeServices[project]?.get(service)

  fun findComposeServices(project: String): List<ComposeServiceRuntime> {
    return myComposeServices[project]?.values?.toList() ?: emptyList()
  }

  /**
   * Removes by presentableName and disposes whatever value was stored under that name, then queues
   * a refresh so the view drops the entry.
   */
  internal fun removeDeferredRuntime(runtime: DockerDeferredRuntime<*>) {
    myDeferredRuntimes.remove(runtime.presentableName)?.let(Disposer::dispose)
    refreshServerRuntimePresentation(trace = { "refresh on deferred runtime removed" })
  }

  @ApiStatus.Experimental
  fun createDeferredRuntime(
    project: Project,
    @Nls presentableName: String,
    block: suspend (DockerDeferredRuntime<DockerApplicationRuntime>) -> DockerAgentContainer,
  ): DockerDeferredRuntime<DockerApplicationRuntime> {
    // The deferred body registers itself so getRuntimes lists it while it runs, then runs the
    // caller's block under safeCatching. On failure the message goes to the runtime's pipe and the
    // entry stays registered. On success the entry is removed and the container is wrapped and
    // stored through putRuntime. getOrThrow rethrows any failure to whoever awaits the deferred
    // runtime.
    return DockerDeferredRuntime<DockerApplicationRuntime>(context, project, presentableName) { self ->
      myDeferredRuntimes[presentableName] = self
      refreshServerRuntimePresentation(trace = { "refresh on start deploy $presentableName" },
                                       DockerRuntimesManagerCreateDeferredRuntimeClosure1x2(self))
      val result = safeCatching(DockerRuntimesManagerCreateDeferredRuntimeClosure1x3(block, self))
      result.exceptionOrNull()?.let {
        val pipe = self.pipe
        // Exceptions without a message are printed as "Unknown error".
        pipe.printError(it.message ?: "Unknown error")

        refreshServerRuntimePresentation(trace = { "refresh on error while deploy $presentableName" },
                                         DockerRuntimesManagerCreateDeferredRuntimeClosure1x4x2(self))
      }

      return@DockerDeferredRuntime result.map { agentContainer ->
        myDeferredRuntimes.remove(self.presentableName)
        refreshServerRuntimePresentation(trace = { "refresh on deploy finished 1" })

        val runtime = DockerApplicationRuntime(context, agentContainer, project)
        putRuntime(runtime)
        refreshServerRuntimePresentation(trace = { "refresh on deploy finished 2" },
                                         DockerRuntimesManagerCreateDeferredRuntimeClosure1x5x3(runtime))
        return@map runtime
      }.getOrThrow()
    }.start()
  }

  /**
   * The source type is cast without a check, so a non-singleton source throws ClassCastException
   * here. File and image sources share one deployer type, compose sources get a compose deployer,
   * and anything else fails with "Unknown source type".
   */
  fun <T : DockerRuntimeBase> deploy(task: DeploymentTask<DockerDeploymentConfiguration>): DockerDeferredRuntime<T> {
    val sourceType: DockerSingletonDeploymentSourceType = task.source.type as DockerSingletonDeploymentSourceType
    val presentableName: String = sourceType.getPresentableDeploymentName(task.configuration, null)
    val displayableName: String = presentableName
    @Suppress("UNCHECKED_CAST")
    val deployer: DockerDeployer<T> = when (sourceType) {
      is DockerFileDeploymentSourceType, is DockerImageDeploymentSourceType -> {
        DockerContainerOrImageDeployer(context, task)
      }
      is DockerComposeDeploymentSourceType -> {
        val composeProjectName = task.computeComposeProjectName(context)
        // If a compose project with the computed name already exists and its deferred runtime
        // holds a compose deployer, the new task is appended to that deployer. The project entry
        // is then removed, so putRuntime registers the result again when the deployment succeeds.
        val runtime = myComposeProjects[composeProjectName]?.let { runtime ->
          runtime.getDeferredRuntime()
        }
        val deployerComposeDeployer = (runtime?.let { it.getDeployer() } as? DockerComposeDeployer)?.also { deployer ->
          deployer.appendDeploymentTask(task)
          myComposeProjects.remove(composeProjectName)
        } ?: DockerComposeDeployer(context, task)
        deployerComposeDeployer
      }
      else -> {
        error("Unknown source type")
      }
    } as DockerDeployer<T>
    // A deployer without its own tab title falls back to DockerDeferredRuntime.DEFAULT_TITLE.
    val tabTitle = deployer.getTabTitle() ?: DockerDeferredRuntime.DEFAULT_TITLE
    return DockerDeferredRuntime<T>(
      context,
      task.project,
      task.source.getDeploymentName(task.configuration),
      tabTitle
    ) { self ->
      myDeferredRuntimes[self.presentableName] = self
      refreshServerRuntimePresentation(trace = { "refresh on start deploy $displayableName" },
                                       DockerRuntimesManagerDeployClosure1x2(self))

      // On failure, the before-run deployment promise (if one exists for the execution
      // environment) completes exceptionally, so a waiting run configuration does not hang. The
      // deferred runtime stays registered.
      val result = safeCatching(DockerRuntimesManagerDeployClosure1x3(deployer, self, displayableName))
      result.exceptionOrNull()?.let { error ->
        DockerBeforeRunEnabler.getDeploymentPromise(task.executionEnvironment)?.completeExceptionally(error)
        refreshServerRuntimePresentation(trace = { "refresh on error while deploy $displayableName" },
                                         DockerRuntimesManagerDeployClosure1x4x2(self))
      }

      // Only on success is the entry removed and the deployer and task attached to the deferred
      // runtime. The result is stored, the before-run promise completes with the runtime, and a
      // debugger is started when startDebuggerIfPossible allows it.
      return@DockerDeferredRuntime result.onSuccess { runtime ->
        myDeferredRuntimes.remove(self.presentableName)
        self.setDeployer(deployer)
        self.setDeploymentTask(task)

        refreshServerRuntimePresentation(trace = { "refresh on deploy finished 1" })

        putRuntime(runtime)
        refreshServerRuntimePresentation(trace = { "refresh on deploy finished 2" },
                                         DockerRuntimesManagerDeployClosure1x5x3(runtime))
        DockerBeforeRunEnabler.getDeploymentPromise(task.executionEnvironment)?.complete(runtime)
        startDebuggerIfPossible(task, runtime)
      }.getOrThrow()
    }.start()
  }

  /**
   * Order matters: deferred runtimes come first, then stale compose projects and services are
   * pruned, missing ones are created, and finally the groups are read, so the groups see the
   * rebuilt compose maps.
   */
  suspend fun getRuntimes(): List<DockerRuntimePresentationInterface> {
    return buildList<DockerRuntimePresentationInterface> {
      addAll(myDeferredRuntimes.values)

      val allComposeData = myContainers
        .mapNotNull { (_, container) -> container.composeData }
      val synchronizedFiles = getSynchronizedComposeFiles()

      // Example: containers labelled project "web", plus a synchronized file /x/api/compose.yaml,
      // give the set {web, api}; any other project key is removed from both compose maps.
      val allExistingComposeProjects = allComposeData
        .map { it.project }
        .plus(synchronizedFiles.mapNotNull { it.parent?.name })
        .toSet()
      myComposeProjects.removeEntriesBy { !allExistingComposeProjects.contains(it.key) }
      myComposeServices.removeEntriesBy { !allExistingComposeProjects.contains(it.key) }

      val synchronizedFilesToServices = synchronizedFiles
        .mapNotNull { it.findServices() }

      val allExistingComposeServices = allComposeData
        .map { it.service }
        .plus(synchronizedFilesToServices.flatMap(Pair<PsiFile, List<String>>::second))
        .toSet()
      // Service names are checked against one set for all projects, so a service "db" survives in
      // project A whenever any project has a "db". A service whose isContainsContainers is false
      // is dropped even if its name is known.
      myComposeServices.values.forEach { servicesMap ->
        servicesMap.removeEntriesBy { (serviceName, service) ->
          !allExistingComposeServices.contains(serviceName) || !service.isContainsContainers
        }
      }

      // creates compose runtime for containers
      allComposeData.forEach { composeData ->
        (findComposeService(composeData.project, composeData.service) as? ComposeServiceNonPhysicalRuntime)?.let {
          // A file-only placeholder for this service is removed first, so the
          // createComposeRuntimeIfAbsent call below installs a container-backed runtime in its
          // place.
          myComposeServices[composeData.project]?.remove(it.serviceName)
        }
        createComposeRuntimeIfAbsent(composeData.project, composeData.service) {
          ComposeServiceRuntimeImpl(
            context,
            composeData.service.asNlsSafe(),
            composeData.version,
            { findOrCreateApplicationRuntime(composeData.project) },
            project
          )
        }
      }

      // creates compose runtime for files from synchronized list
      synchronizedFilesToServices.forEach { (psiFile, services) ->
        readAction { psiFile.parent?.virtualFile?.toNioPath() }?.also { workDir: Path ->
          val composeProjectName = ComposeApplicationRuntime.computeEnvVarAwareProjectName(workDir)
          // Created only if absent, so a service that already has a container-backed runtime keeps
          // it, and the file entry adds nothing.
          services
            .forEach { service ->
              createComposeRuntimeIfAbsent(composeProjectName, service) {
                ComposeServiceNonPhysicalRuntime(
                  context,
                  service.asNlsSafe(),
                  psiFile.virtualFile.toNioPath(),
                  { findOrCreateApplicationRuntime(composeProjectName) },
                  project
                )
              }
            }
        }
      }

      // Flat groups add their children straight to the top level; every other group is added as a
      // single node.
      runtimeGroups.forEach { group ->
        if (group is DockerGroupRuntime.Flat) {
          addAll(group.children)
        }
        else {
          add(group)
        }
      }
    }
  }

  private fun getSynchronizedComposeFiles(): List<VirtualFile> {
    return ComposeFilesSynchronizedWithServiceView.getInstance().getFiles()
  }

  /**
   * A container replacing an existing entry inherits the old status when that status is a
   * DockerContainerStatus. A compose project replaces its entry and recomputes its status. Any
   * other runtime type throws IllegalStateException.
   */
  private fun putRuntime(runtime: DockerRuntime) {
    when (runtime) {
      is DockerImageRuntimeImpl -> myImages[runtime.id] = runtime
      is DockerApplicationRuntime -> {
        val oldRuntime = myContainers.put(runtime.id, runtime)
        (oldRuntime?.status as? DockerContainerStatus)?.let { status ->
          runtime.setStatus(status)
        }
      }
      is ComposeApplicationRuntime -> {
        myComposeProjects[runtime.composeProjectName] = runtime
        runtime.updateStatus()
      }
      else -> error("Unknown deployment result $runtime")
    }
  }

  /**
   * Runs under a read action because it touches PSI. Returns null when the file has no PSI, and an
   * empty service list when no ComposeNavigatableHelper instance is available.
   */
  internal suspend fun VirtualFile.findServices(): Pair<PsiFile, List<String>>? {
    return readAction {
      val psiFile = toPsiFile(project)
      if (psiFile != null) {
        val allVceServices: List<String> = ComposeNavigatableHelper.getInstance()
                                             ?.findAllComposeServices(psiFile)
                                             ?.map { it.text }
                                           ?: emptyList()
        psiFile to allVceServices
      }
      else {
        null
      }
    }
  }

  /**
   * Returns the runtime only when this call created it, and null when the service already existed.
   * The parent's status is recomputed only after a real creation.
   */
  private fun createComposeRuntimeIfAbsent(composeProject: String,
                                           composeService: String,
                                           create: () -> ComposeServiceRuntime): ComposeServiceRuntime? {
    val servicesMap = myComposeServices.computeIfAbsent(composeProject) { DisposeOnRemoveMap(ConcurrentHashMap(), this) }
    var newServiceRuntime: ComposeServiceRuntime? = null
    // newServiceRuntime is set inside the lambda because computeIfAbsent gives no other sign of
    // whether it created the value or found an existing one.
    servicesMap.computeIfAbsent(composeService) {
      create().also { newServiceRuntime = it }
    }
    newServiceRuntime?.parent?.updateStatus()
    return newServiceRuntime
  }

  /**
   * Keeps one ComposeApplicationRuntime per project name; service runtimes receive this as a
   * lambda, so the parent is resolved when a service first asks for it.
   */
  private fun findOrCreateApplicationRuntime(composeProject: String): ComposeApplicationRuntime {
    return myComposeProjects.computeIfAbsent(composeProject) {
      ComposeApplicationRuntime(context, composeProject, project)
    }
  }

  /**
   * runImmediately is true exactly when a follow-up is given, so refreshes that carry extra work
   * skip the 200 ms debounce. The trace is a lambda, so its string is built only if refresh
   * evaluates it.
   */
  private fun refreshServerRuntimePresentation(
    trace: () -> String,
    also: (suspend () -> Unit)? = null,
  ) {
    myRefreshPresentationActionsChannel.trySend(
      PresentationRefreshAction(runImmediately = also != null) {
        DockerMainServiceViewContributor.refresh(serverRuntime.serviceViewContributor, project, trace)
        also?.invoke()
      }
    )
  }

  /**
   * Fills the volume's attached containers with the containers that mount it.
   */
  internal fun DockerVolumeRuntimeImpl.computeAttachedVolumes(): DockerVolumeRuntimeImpl = apply {
    // Matches mount names against the volume id: a container mounting "data" and "cache" is
    // attached to the volume whose id is "data". A container with null mounts gives an empty set
    // and is never attached.
    val attachedContainers = myContainers
      .values
      .filter { containers: DockerApplicationRuntime ->
        val names = containers.agentContainer.container.mounts?.mapTo(LinkedHashSet(), ContainerMount::getName) ?: emptySet()
        val isAttached = names.contains(id)
        isAttached
      }
    this.attachedContainers = attachedContainers
  }

  /**
   * When no list is passed, the current images are fetched from the agent (with the same
   * empty-array fallback as createInstance). Known images get their agent data replaced and new
   * ones are added, but images missing from the list are not removed here.
   */
  internal suspend fun updateImages(agentImages: Collection<DockerAgentImage>? = null) {
    val images = agentImages
                 ?: context.agent.obtainImages(null, false).getOrEmptyArrayAndLogException(logger = logger).toList()
    images.forEach { agentImage ->
      val key = agentImage.imageId
      myImages[key]?.agentApplication = agentImage
      // For a key that was just updated this is a no-op; it only creates runtimes for images not
      // seen before.
      myImages.computeIfAbsent(key) { DockerImageRuntimeImpl(context, agentImage, project) }
    }
  }

  /**
   * leaveOldStatus is inverted before it is passed on: the default false passes true, and true
   * keeps the current status. Unknown containers get a fresh runtime.
   */
  internal fun updateOrCreateContainerRuntime(agentContainer: DockerAgentContainer, leaveOldStatus: Boolean = false) {
    val key = agentContainer.containerId
    myContainers[key]?.setAgentApplication(agentContainer, !leaveOldStatus)
    myContainers.computeIfAbsent(key) { DockerApplicationRuntime(context, agentContainer, project) }
  }

  /**
   * Keyed by network.network.id; existing entries get the new agent data, and unknown networks get
   * a new runtime.
   */
  internal fun updateOrCreateNetworkRuntime(network: DockerAgentNetwork) {
    val key = network.network.id
    myNetworks[key]?.agentApplication = network
    myNetworks.computeIfAbsent(key) { DockerNetworkRuntimeImpl(context, network, project) }
  }
}
