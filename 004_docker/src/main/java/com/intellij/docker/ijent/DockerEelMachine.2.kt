package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.isRunning
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.serviceAsync
import com.intellij.platform.eel.EelUnavailableException
import com.intellij.platform.eel.channels.EelDelicateApi
import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.platform.ijent.spi.IjentSessionProvider
import com.intellij.platform.ijent.tcp.TcpIjentDeploymentAndConnectionSpec
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.util.containers.ContainerUtil
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting

/**
 * Looks for a container on each of the given servers concurrently, using [getContainerFromServer].
 * Returns null when there are no servers.
 */
@VisibleForTesting
suspend fun findContainerInAnyServer(
  servers: Set<RemoteServer<DockerCloudConfiguration>>,
  getContainerFromServer: suspend (RemoteServer<DockerCloudConfiguration>) -> DockerAgentContainer?,
): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>? {
  if (servers.isEmpty())
    return null

  // Servers are tried in a fixed order given by the comparator, so launch order does not depend on
  // the iteration order of the incoming set.
  val sortedServers = servers.sortedWith(DockerEelMachineFindContainerInAnyServerInvokeSuspendInlinedSortedByDescendingClosure2x1())
  // coroutineScope waits for every launched child, so the searches still running must be cancelled
  // before the scope can return.
  return coroutineScope {
    val result = CompletableDeferred<Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>>()
    val finishedCount = AtomicInteger(0)
    // The list is concurrent because searches running in parallel may add failures to it at the
    // same time.
    val exceptions = ContainerUtil.createConcurrentList<Throwable>()
    val totalServers = sortedServers.size

    sortedServers.forEach { server ->
      launch(block = DockerEelMachineFindContainerInAnyServerClosure2x1x1(getContainerFromServer, server, result, finishedCount, totalServers, exceptions))
    }

    // Awaiting suspends until one search completes the deferred. The launched closure is given the
    // shared counter, the server total and the exception list so it can settle the deferred when
    // no search finds a container.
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
  // Fails fast with EelUnavailableException, carrying the container id, before any deployment work
  // when the container is stopped.
  agentContainer.ensureRunning()

  val strategy = DockerIjentDeployingStrategy.create(
    parentCs = scope,
    devcontainer = this,
    tcpDeployInfo = tcpDeployInfo
  )
  // The session provider is fetched per call, not cached, and serviceAsync suspends instead of
  // blocking while the service initialises.
  val provider = ApplicationManager.getApplication().serviceAsync<IjentSessionProvider>()

  return strategy.createIjentSession(provider)
}

@EelDelicateApi
@VisibleForTesting
suspend fun DockerAgentContainer.createIjentSession(
  scope: ParentOfIjentScopes,
  tcpDeployInfo: TcpIjentDeploymentAndConnectionSpec? = null
): IjentSession.Posix {
  // Same precondition as the Devcontainer overload: a stopped container throws before a deploying
  // strategy is created.
  ensureRunning()

  val strategy = DockerIjentDeployingStrategy.create(
    parentCs = scope,
    container = this,
    tcpDeployInfo = tcpDeployInfo
  )
  val provider = ApplicationManager.getApplication().serviceAsync<IjentSessionProvider>()

  return strategy.createIjentSession(provider)
}
