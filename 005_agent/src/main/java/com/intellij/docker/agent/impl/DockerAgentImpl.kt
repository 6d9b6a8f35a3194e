/*
 * Implements the Docker agent on top of a docker-java client and keeps a live Docker events stream
 * plus a per-container state cache. Most queries wrap a closure in ApiTask and return its
 * DockerResult, and connection failures are turned into readable ApiTaskExceptions. Daemon events
 * (from AgentEventsListener.onNext) and injected events (from processSyntheticEvent) both go
 * through routeEventToContainer, which updates the MutableStateFlow kept in containerStates, and
 * are then passed to the registered listeners. When the stream errors or completes, one delayed
 * reconnect replaces the listener, carries its listeners over and marks every cached state Gone.
 * disconnect stops the stream, cancels the scope and marks all states Gone.
 */
package com.intellij.docker.agent.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.async.ResultCallback
import com.github.dockerjava.api.async.ResultCallbackTemplate
import com.github.dockerjava.api.command.InspectImageResponse
import com.github.dockerjava.api.exception.NotFoundException
import com.github.dockerjava.api.model.Container
import com.github.dockerjava.api.model.Event
import com.github.dockerjava.api.model.Image
import com.github.dockerjava.core.RemoteApiVersion
import com.github.dockerjava.transport.DockerHttpClient
import com.intellij.docker.agent.ApiTaskException
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentContainerState
import com.intellij.docker.agent.DockerAgentContext
import com.intellij.docker.agent.DockerAgentDeployment
import com.intellij.docker.agent.DockerAgentDeploymentConfig
import com.intellij.docker.agent.DockerAgentImage
import com.intellij.docker.agent.DockerAgentNetwork
import com.intellij.docker.agent.DockerAgentPathMapper
import com.intellij.docker.agent.DockerAgentProgressCallback
import com.intellij.docker.agent.DockerAgentRepositoryConfig
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.agent.OngoingProcess
import com.intellij.docker.agent.preparePullImageCmd
import com.intellij.docker.agent.auth.DockerAuthProvider
import com.intellij.docker.agent.auth.DockerClientConfigWithCustomAuth
import com.intellij.docker.agent.cli.DockerCliFacade
import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.agent.fix.DockerClientConfigWithFixedObjectMapper
import com.intellij.docker.agent.i18n.DockerAgentBundle
import com.intellij.docker.agent.progress.PromisingSerializedItemsCallback
import com.intellij.docker.agent.util.execOnIO
import com.intellij.docker.agent.util.safeCatching
import com.sun.jna.LastErrorException
import java.io.Closeable
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.nio.file.FileSystemException
import java.time.Instant
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Level
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.apache.hc.core5.http.NoHttpResponseException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The scope is cancelled by disconnect, so coroutines launched from it afterwards, such as
 * reconnects or Destroy follow-ups, do not run.
 */
class DockerAgentImpl @DelicateCoroutinesApi constructor(override val scope: CoroutineScope) : DockerAgent {
  /**
   * Stays null until a connection is built; dockerClient, ensureEventsAttached and
   * DockerAgentContextImpl all depend on it being set.
   */
  internal var myClient: DockerAgentContext.DockerClientExt? = null
  private var myCliFacade: DockerCliFacade? = null
  @Volatile
  internal var myIsConnected: Boolean = false
  private var myEventsListener: AgentEventsListener? = null
  /**
   * Keyed by container id; observers hold these flows, so on reset they are set to Gone rather
   * than only dropped from the map.
   */
  internal val containerStates = ConcurrentHashMap<String, MutableStateFlow<DockerAgentContainerState>>()
  /**
   * Guarantees at most one pending reconnect coroutine, however many error or complete callbacks
   * arrive.
   */
  private val reconnectScheduled = AtomicBoolean(false)

  init {
    // Silences java.util.logging output from docker-java's ResultCallbackTemplate for the whole
    // JVM.
    java.util.logging.Logger.getLogger(ResultCallbackTemplate::class.java.name).level = Level.OFF
  }

  override val cliFacade: DockerCliFacade
    get() = myCliFacade ?: error("Not connected")

  override val dockerClient: DockerClient
    get() = myClient?.dockerClient ?: error("Not connected")

  override val isConnected: Boolean
    get() = myIsConnected

  /**
   * map turns the successful list into an array; the other obtain methods follow the same ApiTask
   * pattern.
   */
  override suspend fun obtainContainers(): DockerResult<Array<DockerAgentContainer>> =
    ApiTask(DockerAgentImplObtainContainersClosure2(this)).perform()
      .map { it.toTypedArray() }

  override suspend fun obtainNetworks(): DockerResult<Array<DockerAgentNetwork>> =
    ApiTask(DockerAgentImplObtainNetworksClosure2(this)).perform()
      .map { it.toTypedArray() }

  override suspend fun obtainVolumes(): DockerResult<Array<DockerAgentVolume>> =
    ApiTask(DockerAgentImplObtainVolumesClosure2(this)).perform()
      .map { it.toTypedArray() }

  override suspend fun loadImage(stream: InputStream): DockerResult<Unit> =
    ApiTask(DockerAgentImplLoadImageClosure2(this, stream)).perform()

  override suspend fun obtainImages(label: String?, all: Boolean): DockerResult<Array<DockerAgentImage>> {
    return ApiTask(DockerAgentImplObtainImagesClosure2(this, all, label))
      .perform()
      .map { images -> images.toTypedArray() }
  }

  override suspend fun findImageByIdOrTag(idPrefixOrTag: String) : DockerResult<DockerAgentImage?> =
    ApiTask(DockerAgentImplFindImageByIdOrTagClosure2(this, idPrefixOrTag))
      .perform()

  /**
   * Runs the action on the receiver and turns only a NotFoundException into null; every other
   * exception propagates.
   */
  private inline fun <T, R> T.getOrNullWhenNotFound(action: (T) -> R): R? {
    return try {
      action(this)
    }
    catch (e: NotFoundException) {
      null
    }
  }

  private val dockerMapper = ObjectMapper()

  /**
   * Created must be an ISO-8601 instant and becomes epoch seconds; a null or unparsable value
   * gives 0. VirtualSize falls back to Size, then 0, and SharedSize and Containers are always -1.
   */
  fun InspectImageResponse.toImageModel(): Image {
    // Build the Image model from the inspect response through a property map converted by Jackson
    val properties = mapOf(
      "Id" to this.id,
      "ParentId" to this.parent,
      "RepoTags" to this.repoTags.orEmpty(),
      "RepoDigests" to this.repoDigests.orEmpty(),
      "Created" to (this.created?.let { runCatching { Instant.parse(it) }.getOrNull()?.epochSecond } ?: 0L),
      "Size" to (this.size ?: 0L),
      "VirtualSize" to (this.virtualSize ?: this.size ?: 0L),
      "SharedSize" to -1L,
      "Containers" to -1,
      "Labels" to (this.config?.labels ?: emptyMap())
    )
    // Jackson maps each key onto the Image property with the same JSON name, so a misspelled key
    // would leave that field unset.
    return dockerMapper.convertValue(properties, Image::class.java)
  }

  override suspend fun connect(
    config: DockerAgentConfig,
    cliFacade: DockerCliFacade,
    authProviderCreator: DockerAuthProvider.Creator,
  ) {
    // The facade is stored before the task runs, so it stays set even when connecting fails.
    myCliFacade = cliFacade
    // getOrThrow rethrows a failed connect to the caller instead of returning it as a result.
    ApiTask(DockerAgentImplConnectClosure2(this, config, authProviderCreator)).perform().getOrThrow()
  }

  @Throws(ApiTaskException::class)
  internal fun rethrowUserFriendlyIfPossible(ex: Exception, config: DockerAgentConfig): Nothing {
    val cause = ex.message.orEmpty()

    when {
      // Matches by type or by native socket error text, and hides the details behind a message
      // naming only the configured host.
      ex is FileNotFoundException || ex is FileSystemException || cause.contains("native socket() failed") || cause.contains("native connect() failed") -> {
        // Missing socket files and native socket failures are reported as a generic connection error
        myLogger.debug(ex.message, ex)
        throw userFriendlyConnectException(config)
      }

      // The native error message from LastErrorException is shown to the user together with the
      // host.
      ex is IOException && ex.cause is LastErrorException -> {
        myLogger.debug(ex.message, ex)
        val cause1 = ex.cause as LastErrorException
        throw userFriendlyConnectException(cause1.message!!, config)
      }

      // A missing HTTP response is given this special message only for socket-based configs; other
      // configs fall through to the generic wrap.
      ex is NoHttpResponseException && config is DockerAgentConfig.WithConnectionViaSocket -> {
        throw ApiTaskException(DockerAgentBundle.message("DockerAgentImpl.cannot.connect.to.the.docker.without.host"))
      }
    }

    throw ApiTaskException(ex)
  }

  internal fun userFriendlyConnectException(config: DockerAgentConfig): ApiTaskException {
    return ApiTaskException(DockerAgentBundle.message("DockerAgentImpl.cannot.connect.to.the.docker", config.dockerHost))
  }

  private fun userFriendlyConnectException(details: String, config: DockerAgentConfig): ApiTaskException {
    return ApiTaskException(
      DockerAgentBundle.message("DockerAgentImpl.cannot.connect.to.the.docker.details", config.dockerHost, details))
  }

  /**
   * The flag is cleared first so that event callbacks and pending reconnects stop acting while the
   * rest is torn down.
   */
  override fun disconnect() {
    myIsConnected = false
    synchronized(this) {
      myEventsListener?.close()
      myEventsListener = null
    }
    scope.cancel()
    // Snapshot before clearing so that lookups after the clear get fresh flows while old observers
    // still receive Gone.
    val oldFlows = containerStates.values.toList()
    containerStates.clear()
    for (stateFlow in oldFlows) {
      // Gone tells all observers that the container identity has ended
      stateFlow.value = DockerAgentContainerState.Gone
    }
    // Cleared after scope.cancel so a reconnect that was pending cannot keep the flag stuck at
    // true.
    reconnectScheduled.set(false)
    try {
      // A failure to close the client is swallowed so disconnect always completes.
      myClient?.close()
    }
    catch (e: IOException) {
      // Do nothing
    }
  }

  /**
   * Injects an event as if the daemon had sent it: container events update the state cache first,
   * then listeners are notified.
   */
  fun processSyntheticEvent(event: DockerEvent) {
    if (event is DockerEvent.Container) {
      routeEventToContainer(event)
    }
    // The listener list is copied under the lock but called outside it, so a slow listener never
    // holds the agent's monitor.
    val listeners = synchronized(this) {
      myEventsListener?.listeners ?: emptyList()
    }
    for (listener in listeners) {
      listener.onDockerEvent(event)
    }
  }

  @Synchronized
  override fun attachEventListener(listener: DockerEvent.Listener) {
    ensureEventsAttached()
    myEventsListener?.addListener(listener)
  }

  @Synchronized
  internal fun ensureEventsAttached() {
    // Creates at most one stream, and only once a client exists and the agent is connected.
    if (myEventsListener == null && myClient != null && myIsConnected) {
      val listener = AgentEventsListener()
      // exec starts the streaming request asynchronously with the listener as its callback.
      dockerClient
        .eventsCmd()
        .exec(listener)
      myEventsListener = listener
    }
  }

  /**
   * computeIfAbsent makes concurrent callers share one flow for an id; fallback is called only
   * when no flow exists yet.
   */
  internal fun containerStateOf(
    containerId: String,
    fallback: () -> DockerAgentContainerState = { DockerAgentContainerState.Transient.Unknown },
  ): StateFlow<DockerAgentContainerState> = containerStates.computeIfAbsent(containerId) {
    MutableStateFlow(fallback())
  }

  /**
   * Fills in a state derived from a container listing, but never overrides a state already set by
   * events.
   */
  private fun bootstrapStateIfUnknown(containerId: String, container: Container) {
    val state = DockerAgentContainerState.forContainer(container)
    // A listing that gives no known state creates no flow at all.
    if (state == DockerAgentContainerState.Transient.Unknown) return
    val stateFlow = containerStates.computeIfAbsent(containerId) {
      MutableStateFlow(DockerAgentContainerState.Transient.Unknown)
    }
    stateFlow.update { current ->
      if (current == DockerAgentContainerState.Transient.Unknown) state else current
    }
  }

  private fun routeEventToContainer(event: DockerEvent) {
    if (event !is DockerEvent.Container) return
    // Events for unseen containers create a flow that starts as Unknown before the event is
    // applied.
    val stateFlow = containerStates.computeIfAbsent(event.elementId) {
      MutableStateFlow(DockerAgentContainerState.Transient.Unknown)
    }
    // update retries applyContainerEvent until its compare-and-set succeeds, so concurrent events
    // are not lost.
    stateFlow.update { current -> current.applyContainerEvent(event) }
    if (event is DockerEvent.Container.Destroy) {
      // Destroy events get a follow-up coroutine on the agent scope that receives the same flow
      // and event.
      scope.launch(block = DockerAgentImplRouteEventToContainerClosure2(stateFlow, this, event))
    }
  }

  private fun scheduleEventsReconnect() {
    if (!myIsConnected) return
    // Only the caller that flips the flag from false to true launches a reconnect; the others
    // return at once.
    if (!reconnectScheduled.compareAndSet(false, true)) return
    scope.launch {
      try {
        // Waits 5000 ms before reconnecting and checks the connection again after the wait.
        delay(EVENTS_RECONNECT_DELAY_MS)
        if (myIsConnected) reconnectEventsStream()
      }
      finally {
        // Runs even when the coroutine is cancelled, so later stream errors can schedule a new
        // reconnect.
        reconnectScheduled.set(false)
      }
    }
  }

  /**
   * Replaces a failed events stream, retrying every 5000 ms until it attaches or the agent
   * disconnects.
   */
  private suspend fun reconnectEventsStream() {
    val previous = synchronized(this) {
      if (!myIsConnected) return
      val existing = myEventsListener ?: return
      // The old listener's channel is closed but its listener list is kept so it can be copied to
      // the replacement.
      existing.closeNettyChannel()
      // Events may have been missed while disconnected, so any cached state is stale.
      resetContainerStatesOnReconnect()
      existing
    }
    while (myIsConnected) {
      val replacement = AgentEventsListener()
      // A failed attach is only logged, and the loop then waits and tries again.
      val attached = safeCatching {
        dockerClient.eventsCmd().execOnIO(replacement)
      }.onFailure { ex ->
        myLogger.debug("Failed to attach Docker events stream; will retry", ex)
      }.isSuccess
      // The decision is taken under the lock because disconnect and attachEventListener change the
      // same state.
      val done = synchronized(this) {
        when {
          !myIsConnected -> {
            // A disconnect during the attach leaves the new stream unused, so it is closed here.
            if (attached) replacement.closeNettyChannel()
            true
          }
          attached -> {
            // Copying and swapping in one synchronized block means a listener added meanwhile
            // lands in previous before the copy; events that arrive on the new stream before this
            // copy update states but reach no listener.
            replacement.copyListenersFrom(previous)
            myEventsListener = replacement
            true
          }
          else -> false
        }
      }
      if (done) return
      delay(EVENTS_RECONNECT_DELAY_MS)
    }
  }

  /**
   * Same reset as in disconnect: old observers see Gone, and later lookups start again from fresh
   * Unknown flows.
   */
  private fun resetContainerStatesOnReconnect() {
    val oldFlows = containerStates.values.toList()
    containerStates.clear()
    for (stateFlow in oldFlows) {
      stateFlow.value = DockerAgentContainerState.Gone
    }
  }

  @Synchronized
  override fun removeEventListener(listener: DockerEvent.Listener) {
    myEventsListener?.removeListener(listener)
  }

  override fun resizeContainerTty(containerId: String, columns: Int, rows: Int) {
    // withSize takes rows before columns, the reverse of this method's parameter order.
    dockerClient.resizeContainerCmd(containerId).withSize(rows, columns).use { it.exec() }

    //If the container exposes an application that responds to SIGWINCH, kill will propagate the new size to it.
    dockerClient.killContainerCmd(containerId).withSignal(SIGNAL_WINDOW_CHANGED).use { it.exec() }
  }

  override suspend fun findNetwork(id: String): DockerResult<DockerAgentNetwork> =
    ApiTask(DockerAgentImplFindNetworkClosure2(this, id)).perform()

  override suspend fun findContainer(id: String): DockerResult<DockerAgentContainer> =
    ApiTask(DockerAgentImplFindContainerClosure2(this, id)).perform()

  /**
   * Returns null only for a container without an id; a failed inspect is logged and the wrapper is
   * built without extended info.
   */
  internal suspend fun wrapContainerWithState(rawContainer: Container): DockerAgentContainerImpl? {
    val id = rawContainer.id
    if (id == null) {
      myLogger.warn("Docker daemon returned a container without an id; skipping. " +
                    "status=${rawContainer.status}, image=${rawContainer.image}")
      return null
    }
    val containerExtendedInfo = safeCatching {
      dockerClient.inspectContainer(rawContainer)
    }.onFailure { ex ->
      myLogger.error(ex.message, ex, rawContainer)
    }.getOrNull()
    // Seeds the cached state from the listing so that observers do not stay at Unknown until the
    // next event.
    bootstrapStateIfUnknown(id, rawContainer)
    return DockerAgentContainerImpl(DockerAgentContextImpl(), rawContainer, containerExtendedInfo)
  }

  override fun removeVolume(volumeName: String): CompletableFuture<Void> =
    scope.promiseApiTask(DockerAgentImplRemoveVolumeClosure(this, volumeName))

  override suspend fun pullImageWithProgressCallback(
    config: DockerAgentRepositoryConfig,
    callback: DockerAgentProgressCallback,
  ): OngoingProcess =
    ApiTask { preparePullImageCmd(config).execOnIO(PullImageResultCallbackImpl(callback)) }.perform().getOrThrow()

  /**
   * The callback completes result; an exception while preparing or starting the pull completes it
   * exceptionally instead.
   */
  override fun asyncPullImage(repositoryConfig: DockerAgentRepositoryConfig): CompletableFuture<BlockingQueue<ByteArray>> {
    val result = CompletableFuture<BlockingQueue<ByteArray>>()
    try {
      preparePullImageCmd(repositoryConfig).use { it.exec(PromisingSerializedItemsCallback(result)) }
    } catch (e: Exception) {
      result.completeExceptionally(e)
    }
    return result
  }

  override fun createImageBuilder(): DockerAgent.DockerImageBuilder {
    return DockerAgentImageBuilderImpl(dockerClient)
  }

  override fun createDeployment(config: DockerAgentDeploymentConfig, pathMapper: DockerAgentPathMapper): DockerAgentDeployment {
    return DockerAgentDeploymentImpl(DockerAgentContextImpl(), config, pathMapper)
  }

  /**
   * Each getter reads the agent's current fields on every call, so a context always reflects the
   * latest connection, and it throws if that connection is absent.
   */
  inner class DockerAgentContextImpl : DockerAgentContext {
    override val agent: DockerAgent
      get() = this@DockerAgentImpl
    override val clientExt: DockerAgentContext.DockerClientExt
      get() = myClient!!
    override val client: DockerClient
      get() = myClient!!.dockerClient
    override val cliFacade: DockerCliFacade
      get() = myCliFacade!!
  }

  internal fun buildClient(
    connectionConfig: DockerAgentConfig,
    remoteApiVersion: RemoteApiVersion,
    authProviderCreator: DockerAuthProvider.Creator,
  ): DockerAgentContext.DockerClientExt {
    // The base config is wrapped for custom auth, then for the object mapper, and the outermost
    // wrapper is what the client uses.
    val dockerClientConfig = DockerClientExtImpl.buildClientConfig(connectionConfig, remoteApiVersion)
      .let { DockerClientConfigWithCustomAuth(authProviderCreator, it) }
      .let { DockerClientConfigWithFixedObjectMapper(it) }

    // A new HTTP client is created on every call from the config's factory.
    val httpClient: DockerHttpClient = connectionConfig.customHttpClient.invoke()

    return DockerClientExtImpl(dockerClientConfig, httpClient)
  }

  /**
   * One instance per events stream: it holds the registered listeners and makes sure the stream's
   * closeable is closed even if closing is requested before onStart.
   */
  private inner class AgentEventsListener : ResultCallback<Event> {
    private val myCloseableLock = Any()
    private var myCloseable: Closeable? = null
    /**
     * Once set it never goes back to false, so any later onStart closes its stream at once.
     */
    private var myCloseRequested = false
    /**
     * Copy-on-write lets onNext iterate while other threads add or remove listeners.
     */
    private val myListeners = CopyOnWriteArrayList<DockerEvent.Listener>()

    val listeners: List<DockerEvent.Listener> get() = myListeners

    fun addListener(listener: DockerEvent.Listener) {
      myListeners.add(listener)
    }

    fun removeListener(listener: DockerEvent.Listener) {
      myListeners.remove(listener)
    }

    fun copyListenersFrom(other: AgentEventsListener) {
      myListeners.addAll(other.myListeners)
    }

    override fun onStart(closeable: Closeable) {
      val closeNow = synchronized(myCloseableLock) {
        if (myCloseRequested) {
          true
        }
        else {
          myCloseable = closeable
          false
        }
      }
      // The close happens outside the lock, so slow I/O does not block closeNettyChannel.
      if (closeNow) {
        try {
          closeable.close()
        }
        catch (e: IOException) {
          myLogger.debug(e.message, e)
        }
      }
    }

    override fun onNext(e: Event?) {
      // Null events are ignored rather than turned into DockerEvents.
      if (e == null) return
      val dockerEvent = DockerEvent.createFrom(e)
      routeEventToContainer(dockerEvent)
      for (listener in myListeners) {
        listener.onDockerEvent(dockerEvent)
      }
    }

    override fun onError(throwable: Throwable) {
      // Non-Exception throwables are wrapped only so they can be logged as exceptions.
      val ex = throwable as? Exception ?: Exception(throwable)
      myLogger.debug("Docker events stream error: ${ex.message}", ex)
      scheduleEventsReconnect()
    }

    override fun onComplete() {
      myLogger.debug("Docker events stream completed (will attempt to reconnect)")
      scheduleEventsReconnect()
    }

    override fun close() {
      // Clearing listeners is what separates close from closeNettyChannel; reconnect uses the
      // latter so that its listeners can still be copied.
      myListeners.clear()
      closeNettyChannel()
    }

    fun closeNettyChannel() {
      // The closeable is taken and nulled under the lock, so it is closed at most once even when
      // called concurrently.
      val closeable = synchronized(myCloseableLock) {
        myCloseRequested = true
        myCloseable.also { myCloseable = null }
      }
      try {
        closeable?.close()
      }
      catch (e: IOException) {
        myLogger.debug(e.message, e)
      }
    }
  }

  companion object {
    private const val SIGNAL_WINDOW_CHANGED = "28"

    /**
     * The same delay is used for the first reconnect wait and for every retry after a failed
     * attach.
     */
    private val EVENTS_RECONNECT_DELAY_MS = 5000L.toDuration(DurationUnit.MILLISECONDS)
    internal val CONTAINER_INSTANCE_EVICTION_GRACE_MS = 5000L.toDuration(DurationUnit.MILLISECONDS)

    internal const val HTTPS_ERROR_MESSAGE = "https protocol is not supported"
    internal const val HTTPS_ERROR_MESSAGE_HINT =
      "<br/>Please check if path to certificates folder is specified and correct.<br/>Please also note, you don't need to specify path to certificates folder if use unsecured http connection on Linux."

    @JvmField
    internal val MAX_DOCKER_JAVA_SUPPORTED: RemoteApiVersion = RemoteApiVersion.create(1, 44)

    @JvmStatic
    internal val myLogger: Logger = LoggerFactory.getLogger(DockerAgentImpl::class.java)

    /**
     * For example, a message containing "Minimum supported API version is 1.24" gives "1.24";
     * without that phrase it returns null.
     */
    internal fun parseMinimumApiVersion(errorMessage: String): String? {
      val regex = """Minimum supported API version is ([\d.]+)""".toRegex()
      return regex.find(errorMessage)?.groupValues?.getOrNull(1)
    }
  }
}
