/*
 * Resolves the Docker container behind an EEL descriptor, starts and caches an IJent session in
 * it, and hands out EelApi instances from that session. A request enters through toEelApi or
 * getIjentSession: under sessionMutex a stale or missing session triggers
 * getValidServerAndContainer, which takes mutex and goes through resolveServerAndContainer. That
 * path rethrows a memoized lookup failure, applies a throttle after unexpected errors, and
 * resolves either by descriptor endpoint or, for the obsolete format, by searching every known
 * Docker server concurrently with findContainerInAnyServer. In multiple-connections mode a new
 * session also gets unix-socket proxy processes that are destroyed with the session scope. The
 * top-level extensions check that a container is running before deploying IJent into it.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentContainerState
import com.intellij.docker.agent.cli.execUsingCli
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.utils.getDockerServers
import com.intellij.docker.utils.getOrCreateDockerLocalServer
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.EelUnavailableException
import com.intellij.platform.eel.EelUserPosixInfo
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.ijent.IjentLogger
import com.intellij.platform.ijent.IjentMachine
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.remoteServer.configuration.RemoteServer
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.isRunning
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.serviceAsync
import com.intellij.platform.eel.channels.EelDelicateApi
import com.intellij.platform.ijent.spi.IjentSessionProvider
import com.intellij.platform.ijent.tcp.TcpIjentDeploymentAndConnectionSpec
import com.intellij.util.containers.ContainerUtil
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred

/**
 * Subclasses supply the descriptor and the container lookup, the session factory and the
 * validation hooks. This base class owns the caching and locking. getIjentSession holds
 * sessionMutex while it takes mutex, so any new code that needs both locks should take them in
 * that order.
 */
@ApiStatus.Internal
abstract class DockerEelMachine @VisibleForTesting constructor(private val scope: ParentOfIjentScopes) : EelMachine, IjentMachine {

  /**
   * Supplies the endpoint, the container identifier used in log messages, and the key that each
   * EelApi instance is looked up by.
   */
  abstract val descriptor: DockerEelDescriptor

  /**
   * Volatile so that cachedContainer and the transport setup can read it without mutex. Writes
   * happen only inside mutex, either directly or through resolveServerAndContainer.
   */
  @Volatile
  private var container: DockerAgentContainer? = null

  /**
   * Synchronizes writes to [container] and [cannotFindContainerException].
   */
  private val mutex = Mutex()
  /**
   * Guards creating and closing cachedPosixSession, kept separate from mutex so a slow session
   * deployment does not block plain container lookups.
   */
  private val sessionMutex = Mutex()

  /** Server that last yielded a container for a descriptor in the obsolete format. */
  private var serverHintForObsolete: RemoteServer<DockerCloudConfiguration>? = null

  /** If there have recently been failed connection attempts, we throttle further attempts.*/
  private var lastConnectionAttempt: Long? = null

  /**
   * Once set, every resolveServerAndContainer call rethrows it until doInvalidateContainer clears
   * it.
   */
  private var cannotFindContainerException: EelUnavailableException? = null

  @Volatile
  private var cachedPosixSession: IjentSession.Posix? = null

  /**
   * Unlike getValidServerAndContainer, this does not check whether the cached container is gone or
   * its agent scope has ended.
   */
  suspend fun computeContainer(): DockerAgentContainer = mutex.withLock {
    val (_, agent) = resolveServerAndContainer()
    agent
  }

  /**
   * Returns the cached IJent session.
   *
   * Returns 'null' if the IJent has not yet been deployed.
   */
  override val cachedIjentSession: IjentSession? get() = cachedPosixSession

  @get:VisibleForTesting
  val cachedContainer: DockerAgentContainer? get() = container

  // internal implementation structure:
  internal abstract suspend fun resolveContainer(server: RemoteServer<DockerCloudConfiguration>): DockerAgentContainer?
  @Throws(EelUnavailableException::class)
  protected abstract suspend fun createIjentSession(container: DockerAgentContainer, scope: ParentOfIjentScopes): IjentSession.Posix
  protected abstract fun checkDescriptor(descriptor: EelDescriptor)
  protected abstract fun checkContainerForSetup(container: DockerAgentContainer)
  protected abstract val unavailableException: EelUnavailableException

  @Throws(EelUnavailableException::class)
  override suspend fun toEelApi(descriptor: EelDescriptor): EelApi {
    // The descriptor is validated before any container or session work is done. The session is
    // always created with the machine's own scope.
    checkDescriptor(descriptor)
    return getIjentSession(scope).getIjentInstance(descriptor)
  }

  internal suspend fun setupContainer(container: DockerAgentContainer) {
    mutex.withLock {
      // Validation runs before anything is cleared, so a rejected container leaves the previous
      // container and any memoized failure in place.
      checkContainerForSetup(container)
      doInvalidateContainer()
      this.container = container
    }
  }

  // Sometimes containers become invalid. Our cache cannot know about it. Therefore, with every request we check if
  // we can still use the current server and container.
  @VisibleForTesting
  internal suspend fun getValidServerAndContainer(): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer> = mutex.withLock {
    val (cachedServer, cachedContainer) = resolveServerAndContainer()
    // A container that is Gone, or whose agent scope is cancelled, is dropped and resolved once
    // more. The second result is returned without checking it again.
    if (cachedContainer.containerState.value == DockerAgentContainerState.Gone || !cachedContainer.agent.scope.isActive) {
      doInvalidateContainer()
      return@withLock resolveServerAndContainer()
    }
    cachedServer to cachedContainer
  }

  internal suspend fun invalidateContainer() {
    mutex.withLock {
      doInvalidateContainer()
    }
  }

  @VisibleForTesting
  open suspend fun getIjentSession(sessionScope: ParentOfIjentScopes): IjentSession.Posix {
    // Fast path without lock
    cachedPosixSession?.takeIf { it.isRunning() }?.let { return it }

    return sessionMutex.withLock {
      // Double-check inside the lock
      cachedPosixSession?.takeIf { it.isRunning() }?.let { return@withLock it }

      // Takes mutex while sessionMutex is held.
      val (_, container) = getValidServerAndContainer()
      val ijentSession = createIjentSession(container, sessionScope)

      // Assigned inside the lock, so a concurrent caller waiting on sessionMutex finds this
      // session in the double-check instead of deploying a second one.
      cachedPosixSession = ijentSession

      val ijentApi = ijentSession.getIjentInstance(descriptor)
      ijentSession.ensureDockerTransports(ijentApi)
      ijentSession
    }
  }

  suspend fun invalidateSession() {
    sessionMutex.withLock {
      // Only a running session is closed, but the cache is cleared in every case, so the next
      // getIjentSession deploys a new session.
      cachedPosixSession?.also {
        if (it.isRunning()) {
          it.close()
        }
      }
      cachedPosixSession = null
    }
  }

  internal suspend fun IjentSession.Posix.ensureDockerTransports(ijentApi: IjentPosixApi) {
    // Without the registry flag, no unix-socket transports are set up.
    if (!Registry.`is`("ijent.multiple.connections.mode")) return
    if (System.getProperty("ijent.wait.for.transport.initialization") == "true") {
      initDockerUnixSocketTransports(ijentApi)
    }
    else {
      // Launched in the session scope, so getIjentSession returns without waiting and this setup
      // is cancelled together with the session.
      sessionCoroutineScope.s.launch {
        initDockerUnixSocketTransports(ijentApi)
      }
    }
  }

  private suspend fun IjentSession.Posix.initDockerUnixSocketTransports(ijentApi: IjentPosixApi) {
    // Failures here are only logged. The session stays usable without the extra transports.
    val unixSockets = try {
      ijentApi.requestUnixSockets()
    }
    catch (err: Throwable) {
      IjentLogger.CONN_MGR_LOG.warn("Failed to request unix socket transports for ${descriptor.containerIdentifier}", err)
      return
    }

    if (unixSockets == null) {
      IjentLogger.CONN_MGR_LOG.warn("Failed to initialize unix socket transports for ${descriptor.containerIdentifier}")
      return
    }
    // Prefers the volatile cached container and avoids mutex. When this runs inline it is still
    // under sessionMutex, so the lock order stays sessionMutex, then mutex.
    val container = cachedContainer ?: getValidServerAndContainer().second

    val userInfo = ijentApi.userInfo as EelUserPosixInfo
    // For example, uid 1000 and gid 1000 give the string "1000:1000", which is passed as the exec
    // user for the proxy processes.
    val user = "${userInfo.uid}:${userInfo.gid}"

    // coroutineScope returns only after every child started inside it completes, so the function
    // finishes only when this work is done.
    coroutineScope(DockerEelMachineInitDockerUnixSocketTransportsClosure2(unixSockets, ijentApi, container, this, user, this@DockerEelMachine))
  }

  @VisibleForTesting
  internal suspend fun resolveServerAndContainer(): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer> {
    // A memoized lookup failure wins over throttling and is thrown without waiting.
    cannotFindContainerException?.let { throw it }

    checkThrottling()

    return container?.let { resolveServerForCached(it) } ?: resolveFresh()
  }

  // Add cooldown period to avoid spam attempts after failure.
  private fun checkThrottling() {
    lastConnectionAttempt?.let {
      // For example, a failure recorded at t=10000 makes calls up to and including t=13000 throw.
      // A call at t=13001 proceeds.
      if (System.currentTimeMillis() - it <= THROTTLE_DURATION_MS) {
        throw EelUnavailableException(DockerBundle.message("DockerTargetTerminalStepBase.error.cannot.connect.to.daemon"))
      }
    }
  }

  /** Handles the case when we have already resolved a container for the EEL objects and validate it against the server configuration. */
  private suspend fun resolveServerForCached(cached: DockerAgentContainer): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer> {
    // If the server can no longer be found, a descriptor with an endpoint fails at once. An
    // obsolete-format descriptor is resolved again, and that may replace the cached container.
    val target = descriptor.tryFindDockerServer()
    if (target != null) {
      return target to cached
    }
    descriptor.endpoint?.also {
      throw EelUnavailableException(DockerBundle.message("docker.server.not.found.for.endpoint", descriptor.endpoint))
    }

    resolveForObsoleteFormat()?.also {
      container = it.second
      return it
    }
    throwCannotFindContainerException()
  }

  /** Handles the case where we have to resolve the container. */
  private suspend fun resolveFresh(): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer> {
    try {
      when {
        // The endpoint decides the path: with an endpoint only its own server is asked, and
        // without one the obsolete-format search runs.
        descriptor.endpoint != null -> resolveWithEndpoint()
        else -> resolveForObsoleteFormat()
      }?.also {
        container = it.second
        return it
      }
      throwCannotFindContainerException()
    }
    catch (err: EelUnavailableException) {
      // Don't re-wrap EelUnavailableException - preserve its proper error message
      throw err
    }
    catch (err: CancellationException) {
      throw err
    }
    catch (err: Throwable) {
      // Only unexpected errors start the throttle window. The two catches above rethrow
      // EelUnavailableException, including the memoized one, and cancellation unchanged.
      lastConnectionAttempt = System.currentTimeMillis()
      throw EelUnavailableException(DockerBundle.message("DockerTargetTerminalStepBase.error.cannot.connect.to.daemon"), err)
    }
  }

  private suspend fun resolveWithEndpoint(): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>? {
    val server = descriptor.tryFindDockerServer()
                  ?: throw EelUnavailableException(DockerBundle.message("docker.server.not.found.for.endpoint", descriptor.endpoint))

    return resolveContainer(server)?.let { container -> server to container }
  }

  /**
   * Memoizes the exception so that later resolutions fail fast until the container is invalidated
   * or set up again.
   */
  private fun throwCannotFindContainerException(): Nothing {
    unavailableException.also {
      cannotFindContainerException = it
      throw it
    }
  }

  private suspend fun resolveForObsoleteFormat(): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>? {
    // Some other code might have already found the correct server for the given EEL objects.
    serverHintForObsolete?.also { server ->
      resolveContainer(server)?.let { container ->
        return server to container
      }
    }

    // Converting to a set removes duplicate servers before the concurrent search.
    val servers = getDockerServers().toSet()

    if (servers.isEmpty()) {
      // When no servers are configured, only the local server is tried, and it is created if it
      // does not exist yet.
      val server = getOrCreateDockerLocalServer()
      return resolveContainer(server)?.let { server to it }?.also { (foundServer) ->
        serverHintForObsolete = foundServer
      }
    }

    return findContainerInAnyServer(servers, DockerEelMachineResolveForObsoleteFormatClosure3(this))?.also { (server) ->
      // In case an EEL API is obtained for a different server in the future, this allows for better performance.
      serverHintForObsolete = server
    }
  }

  /**
   * Callers must hold mutex. The cached session is not touched here, so an existing session keeps
   * running.
   */
  private fun doInvalidateContainer() {
    container = null
    cannotFindContainerException = null
  }

  companion object {
    /**
     * Three seconds of cooldown after an unexpected resolution failure.
     */
    private const val THROTTLE_DURATION_MS = 3_000L

    @JvmStatic
    internal suspend fun startProxyProcess(
      container: DockerAgentContainer,
      session: IjentSession.Posix,
      user: String,
      machine: DockerEelMachine,
      unixSockets: IjentPosixApi.IjentTransportUnixSockets,
      socketPath: EelPath,
    ): Pair<InputStream, OutputStream>? {
      val ijentProcess = try {
        // Runs the deployed IJent binary in its unix-socket-proxy mode inside the container as the
        // given uid:gid. The caller exchanges data with it through the process stdin and stdout.
        container.execUsingCli(
          command = listOf(
            session.remotePathToBinary,
            "unix-socket-proxy",
            socketPath.toString(),
          ),
          user = user,
        )
      }
      catch (err: Throwable) {
        IjentLogger.CONN_MGR_LOG.warn("Failed to start unix socket proxy for ${machine.descriptor.containerIdentifier}: ${unixSockets.grpcSocketPath}", err)
        // A failed exec is logged and yields null instead of propagating.
        return null
      }
      // The proxy process lives as long as the session scope.
      session.sessionCoroutineScope.s.coroutineContext.job.invokeOnCompletion {
        ijentProcess.destroy()
      }
      // The streams remain valid only until the session scope completes and the process is
      // destroyed.
      return ijentProcess.inputStream to ijentProcess.outputStream
    }
  }
}

/**
 * Looks for a container on each of the given servers concurrently, using [getContainerFromServer].
 * Returns null when there are no servers.
 */
@VisibleForTesting
suspend fun findContainerInAnyServer(
  servers: Set<RemoteServer<DockerCloudConfiguration>>,
  getContainerFromServer: suspend (RemoteServer<DockerCloudConfiguration>) -> DockerAgentContainer?,
): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>? {
  // Without servers no search is launched, so awaiting result below would never resume. Returning
  // null early avoids that.
  if (servers.isEmpty())
    return null

  // Servers are sorted before launching, so searches start in a deterministic order.
  val sortedServers = servers.sortedWith(DockerEelMachineFindContainerInAnyServerInvokeSuspendInlinedSortedByDescendingClosure2x1())
  return coroutineScope {
    // result, finishedCount, totalServers and exceptions are shared by every per-server search
    // launched below.
    val result = CompletableDeferred<Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>>()
    val finishedCount = AtomicInteger(0)
    val exceptions = ContainerUtil.createConcurrentList<Throwable>()
    val totalServers = sortedServers.size

    sortedServers.forEach { server ->
      launch(block = DockerEelMachineFindContainerInAnyServerClosure2x1x1(getContainerFromServer, server, result, finishedCount, totalServers, exceptions))
    }

    try {
      result.await()
    }
    finally {
      // the remaining searches are no longer needed
      coroutineContext.job.children.forEach { it.cancel() }
    }
  }
}

internal suspend fun DockerAgentContainer.ensureRunning() {
  // Checks the state once. A container that stops after this check is not detected here.
  if (isRunning())
    return

  val s = DockerBundle.message("docker.container.not.running", containerId)
  throw EelUnavailableException(s)
}

@EelDelicateApi
@VisibleForTesting
suspend fun Devcontainer.createIjentSession(
  scope: ParentOfIjentScopes,
  tcpDeployInfo: TcpIjentDeploymentAndConnectionSpec? = null
): IjentSession.Posix {
  // The check is on the agent container. Apart from that, deployment is the same as in the
  // DockerAgentContainer overload below, with the strategy built from the devcontainer itself.
  agentContainer.ensureRunning()

  val strategy = DockerIjentDeployingStrategy.create(
    ijentProcessScope = scope,
    container = this,
    tcpDeployInfo = tcpDeployInfo
  )
  // The session provider is fetched from the application services and passed to the strategy,
  // which deploys IJent and opens the session.
  val provider = ApplicationManager.getApplication().serviceAsync<IjentSessionProvider>()

  return strategy.createIjentSession(provider)
}

@EelDelicateApi
@VisibleForTesting
suspend fun DockerAgentContainer.createIjentSession(
  scope: ParentOfIjentScopes,
  tcpDeployInfo: TcpIjentDeploymentAndConnectionSpec? = null
): IjentSession.Posix {
  // Fails with EelUnavailableException before any deployment work if the container is not running.
  ensureRunning()

  val strategy = DockerIjentDeployingStrategy.create(
    ijentProcessScope = scope,
    container = this,
    tcpDeployInfo = tcpDeployInfo
  )
  val provider = ApplicationManager.getApplication().serviceAsync<IjentSessionProvider>()

  return strategy.createIjentSession(provider)
}
