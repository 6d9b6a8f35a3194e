/*
 * Represents one Docker server connection as a runtime node. It lazily builds a coroutine scope
 * and an agent, connects the agent, then creates a runtimes manager that serves the children, the
 * context and images navigation. connectIfNeeded drives the first connection: it publishes the
 * agent result on a state flow, updates the status state, refreshes the service view, starts a
 * periodic ping loop and broadcasts on the message bus topic. The ping loop tears down the agent
 * and manager when a ping fails, and rebuilds them when a later check finds the runtime not
 * connected. disconnectImpl cancels the loop, disposes the agent and manager, and cancels and
 * drops the scope, so a later connection builds fresh ones.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.utils.findRuntimesGroup
import com.github.dockerjava.api.model.PruneType
import com.intellij.docker.DockerAgentConnector
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.DockerRuntimesManager
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.DockerServerStatus
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.agent.util.execOnIO
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.runtimes.presentation.DockerServerRuntimePresentationInterface
import com.intellij.docker.runtimes.presentation.api.DockerParentRuntimePresentationInterface
import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.docker.settings.DockerConnectionsListConfigurable
import com.intellij.docker.ui.utils.expand
import com.intellij.docker.ui.utils.select
import com.intellij.docker.view.DockerMainServiceViewContributor
import com.intellij.docker.view.DockerRuntimeServiceViewContributor
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.util.coroutines.childScope
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServersManager
import com.intellij.util.application
import com.intellij.util.concurrency.SynchronizedClearableLazy
import com.intellij.util.io.await
import com.intellij.util.messages.Topic
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.annotations.ApiStatus

class DockerServerRuntime(val server: RemoteServer<DockerCloudConfiguration>, project: Project) : DockerRuntime(project), DockerServerRuntimePresentationInterface, DockerParentRuntimePresentationInterface {
  /**
   * The scope is clearable because disconnectImpl drops it, so the next access creates a new child
   * scope; it is created with supervisor = true.
   */
  private val myScope =
    SynchronizedClearableLazy {
      DockerMainCoroutineScopeHolder.getInstance().createChildScope(supervisor = true)
    }

  /**
   * The agent's scope is a child of myScope, so cancelling myScope cancels it too;
   * disposeAgentAndManager drops the agent, so the next read of agent creates a fresh instance.
   */
  private val myAgent =
    SynchronizedClearableLazy { DockerAgent.createInstance(myScope.value.childScope("Docker server agent scope: ${server.name}", supervisor = true)) }

  override val uniqueId: UUID = server.uniqueId

  val configuration: DockerCloudConfiguration = server.configuration

  /**
   * Holds the handle of the ping loop, or null when no loop was started; startPeriodicalCheckJob
   * checks it so that only one loop is launched.
   */
  private var myPeriodicalCheckJob: Job? = null

  /**
   * Stays null until the first connection attempt, then holds the latest attempt's outcome:
   * success carrying the agent, or the failure.
   */
  private val myAgentConnectionsFlow: MutableStateFlow<Result<DockerAgent>?> = MutableStateFlow(null)

  @ApiStatus.Experimental
  val agentConnectionsFlow: StateFlow<Result<DockerAgent>?> = myAgentConnectionsFlow.asStateFlow()

  private val serviceViewContributorLazy = lazy { DockerServerRuntimeServiceViewContributorClosure2x1(this, project) }

  /**
   * Is non-null only after a successful connection; connectIfNeeded treats its presence as already
   * connected, and getManagerOrThrowError requires it.
   */
  private var myRuntimesManager: DockerRuntimesManager? = null

  val agent: DockerAgent
    get() =
      myAgent.value

  init {
    // Sets the starting status, before any connection attempt.
    runtimeStatusState.value = DockerServerStatus.NotConnected
    BackendDockerRuntimeRegistry.getInstance(project).registerRuntime(this)
  }

  override val serviceViewContributor: DockerRuntimeServiceViewContributor
    get() =
      serviceViewContributorLazy.value

  /**
   * Runs one prune command per PruneType entry in sequence; an exception from any command stops
   * the remaining ones.
   */
  override suspend fun prune() {
    PruneType.entries.forEach { pruneType ->
      agent.dockerClient.pruneCmd(pruneType).execOnIO()
    }
  }

  override fun editConfiguration() {
    ShowSettingsUtil.getInstance().editConfigurable(project, DockerConnectionsListConfigurable(project, server))
  }

  override fun deleteConnection() {
    RemoteServersManager.getInstance().removeServer(server)
  }

  override fun navigateToImages() {
    context.runtimesManager.findRuntimesGroup<DockerGroupRuntime.ImagesGroup>()?.let {
      select(it)
    }
  }

  override val detailsProvider: DockerRuntimeDetailsProvider
    get() = DockerRuntimeDetailsProvider.NO_DETAILS

  override val presentableName: String
    get() = server.name

  val runtimesManager: DockerRuntimesManager
    get() = getManagerOrThrowError()

  internal val context: DockerRuntimeContext
    get() = getManagerOrThrowError().context

  /**
   * Blocks the caller until getRuntimes returns; the list is empty while no manager exists.
   */
  override val children: List<DockerRuntimePresentationInterface>
    get() {
      return runBlockingCancellable {
        myRuntimesManager?.getRuntimes() ?: listOf()
      }
    }

  override fun dispose() {
    super.dispose()
    // Uses runBlocking so the whole teardown completes before dispose returns.
    runBlocking {
      disconnectImpl()
    }
  }

  internal suspend fun disconnectImpl() {
    // The loop is cancelled first, so it cannot rebuild the agent or manager while teardown runs.
    myPeriodicalCheckJob?.cancel()
    myPeriodicalCheckJob = null
    disposeAgentAndManager()
    // The agent's disconnect was launched on the main holder scope, not myScope, so cancelling
    // myScope here does not stop it.
    myScope.valueIfInitialized?.cancel()
    myScope.drop()
    fireServerDisconnected(this@DockerServerRuntime)
    runtimeStatusState.value = DockerServerStatus.Disconnected
    serviceViewContributor.let { it ->
      DockerMainServiceViewContributor.refresh(it, project) {
        "refresh on server runtime (${this.presentableName}) is disconnected $this"
      }
    }
  }

  override suspend fun connect() {
    configuration.connected = true
    // Awaits the connection from the project-level manager, then expands the resulting node in the
    // view.
    val docker = DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(server).await()
    expand(docker)
  }

  override suspend fun disconnect() {
    configuration.connected = false
    DockerServerRuntimesManager.getInstance(project).disconnect(server)
  }

  @ApiStatus.Internal
  @Synchronized
  fun connectIfNeeded(): Deferred<DockerServerRuntime> {
    // Returns an already-completed deferred when the manager exists; otherwise it starts an
    // attempt in myScope that completes with this runtime or with the failure.
    if (myRuntimesManager != null) {
      return CompletableDeferred(this@DockerServerRuntime)
    }
    else {
      return myScope.value.async {
        runtimeStatusState.value = DockerServerStatus.Connecting
        serviceViewContributor.let { it ->
          DockerMainServiceViewContributor.refresh(it, project) {
            "refresh on server runtime (${this@DockerServerRuntime.presentableName}) status changed to connecting ${this@DockerServerRuntime}"
          } }

        // The failure is captured so the status can become Error before getOrThrow rethrows it to
        // whoever awaits the deferred.
        val connected = runCatching { connectAndNotify() }

        connected.map {
          // The manager is created only after the agent connected; the status becomes Connected
          // before the manager field is assigned.
          val manager = DockerRuntimesManager.createInstance(this@DockerServerRuntime, project, myScope.value)
          runtimeStatusState.value = DockerServerStatus.Connected
          myRuntimesManager = manager
          serviceViewContributor.let { it ->
            DockerMainServiceViewContributor.refresh(it, project) {
              "refresh on server runtime (${this@DockerServerRuntime.presentableName}) status changed to connected ${this@DockerServerRuntime}"
            } }
          startPeriodicalCheckJob()
          fireServerConnected(this@DockerServerRuntime)
          manager.attachEventListenerFor(this@DockerServerRuntime)

          this@DockerServerRuntime
        }.onFailure { e ->
          runtimeStatusState.value = DockerServerStatus.Error(e)
          serviceViewContributor.let { it ->
            DockerMainServiceViewContributor.refresh(it, project) {
              "refresh on server runtime (${this@DockerServerRuntime.presentableName}) status changed to error ${this@DockerServerRuntime}"
            } }
        }.getOrThrow()
      }
    }
  }

  private suspend fun connectAndNotify() {
    // The connection outcome is mapped to the agent and emitted to the flow for both success and
    // failure, then rethrown on failure so callers see it.
    val connected = safeCatching {
      DockerAgentConnector(configuration, agent).connect()
    }.map {
      agent
    }

    myAgentConnectionsFlow.emit(connected)
    connected.getOrThrow()
  }

  // Pings the daemon while connected and tries to reconnect when it is not
  private fun startPeriodicalCheckJob() {
    if (myPeriodicalCheckJob == null) {
      myPeriodicalCheckJob = myScope.value.launch {
        while (isActive) {
          // The delay is read on every round, so a changed setting applies without restarting the
          // loop.
          val checkDelay = AdvancedSettings.getInt("docker.periodical.check.delay").toLong()
          // A value of 0 skips both the check and the delay for this round.
          if (checkDelay == 0L) continue

          // When not connected the block does nothing, so checkResult is a success and the
          // reconnect branch below runs.
          val checkResult = runCatching {
            if (isConnected) {
              context.agent.dockerClient.pingCmd().execOnIO()
            }
          }

          if (checkResult.isSuccess) {
            if (isConnected.not()) {
              // mapCatching routes exceptions from manager creation or the later steps into
              // onFailure too, not only connection errors.
              runCatching { connectAndNotify() }.mapCatching {
                val manager = DockerRuntimesManager.createInstance(this@DockerServerRuntime, project, myScope.value)
                runtimeStatusState.value = DockerServerStatus.Connected
                myRuntimesManager = manager
                serviceViewContributor.let { it ->
                  DockerMainServiceViewContributor.refresh(it, project) {
                    "refresh on server runtime (${this@DockerServerRuntime.presentableName}) reconnect"
                  } }
                expand(this@DockerServerRuntime)
                fireServerConnected(this@DockerServerRuntime)
                manager.attachEventListenerFor(this@DockerServerRuntime)
              }.onFailure { e ->
                runtimeStatusState.value = DockerServerStatus.Error(e)
                serviceViewContributor.let { it ->
                  DockerMainServiceViewContributor.refresh(it, project) {
                    "refresh on (${this@DockerServerRuntime.presentableName}) periodical check error: $e"
                  } }
              }
            }
          }
          else {
            // exceptionOrNull is non-null here because the result is not a success.
            val error = checkResult.exceptionOrNull()!!
            // Cancellation of the job ends the loop without recording an error status.
            if (error is CancellationException) return@launch

            runtimeStatusState.value = DockerServerStatus.Error(error)
            // Only the agent and manager are disposed and the loop keeps running; the next round
            // sees the runtime not connected and tries to reconnect.
            disposeAgentAndManager()
            fireServerDisconnected(this@DockerServerRuntime)
            serviceViewContributor.let { it ->
              DockerMainServiceViewContributor.refresh(it, project) {
                "refresh on (${this@DockerServerRuntime.presentableName}) periodical check error $error"
              } }
          }

          // The delay is in milliseconds, so a setting of 5000 waits five seconds between checks.
          delay(checkDelay)
        }
      }
    }
  }

  private fun disposeAgentAndManager() {
    // valueIfInitialized avoids creating an agent just to disconnect it; the old instance is
    // captured before drop.
    val oldAgent = myAgent.valueIfInitialized
    // The disconnect runs on the main holder scope, so it does not block the caller and outlives
    // cancellation of myScope.
    DockerMainCoroutineScopeHolder.getInstance().launch {
      oldAgent?.disconnect()
    }
    myAgent.drop()
    myRuntimesManager?.let {
      Disposer.dispose(it)
    }
    myRuntimesManager = null
  }

  /**
   * Used by runtimesManager and context; when there is no manager it rethrows a stored Error
   * reason, otherwise it throws IllegalStateException.
   */
  private fun getManagerOrThrowError(): DockerRuntimesManager {
    return myRuntimesManager ?: run {
      val status = runtimeStatusState.value
      if (status is DockerServerStatus.Error) {
        throw status.reason
      }

      throw IllegalStateException("${server.name} is in a not connected state.")
    }
  }

  companion object {
    @JvmField
    val EVENTS_TOPIC: Topic<DockerServerListener> = Topic(DockerServerListener::class.java)

    private fun fireServerConnected(serverRuntime: DockerServerRuntime) {
      // Publishing is skipped once the application is disposed.
      if (application.isDisposed) {
        return
      }
      else {
        // syncPublisher delivers to every subscriber of the topic on the calling thread.
        application.messageBus.syncPublisher<DockerServerListener>(EVENTS_TOPIC).onConnected(serverRuntime)
      }
    }

    private fun fireServerDisconnected(serverRuntime: DockerServerRuntime) {
      if (application.isDisposed) {
        return
      }
      else {
        application.messageBus.syncPublisher<DockerServerListener>(EVENTS_TOPIC).onDisconnect(serverRuntime)
      }
    }

    private fun DockerRuntimesManager.attachEventListenerFor(serverRuntime: DockerServerRuntime) {
      // Forwards each event from the agent to the topic, tagged with this runtime.
      context.agent.attachEventListener {
        application.messageBus.syncPublisher<DockerServerListener>(EVENTS_TOPIC).onDockerEvent(serverRuntime, it)
      }
    }
  }

  /**
   * onConnected and onDisconnect default to no-ops, so implementers need only handle
   * onDockerEvent.
   */
  interface DockerServerListener {
    fun onConnected(docker: DockerServerRuntime) {}
    fun onDockerEvent(docker: DockerServerRuntime, event: DockerEvent)
    fun onDisconnect(docker: DockerServerRuntime) {}
  }
}
