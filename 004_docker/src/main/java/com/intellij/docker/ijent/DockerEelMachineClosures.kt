package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudConfiguration.Companion.hasLocalConnectionConfig
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.platform.ijent.IjentSession
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.util.containers.ConcurrentList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicInteger

/** The container of an obsolete-format descriptor, looked up on one server. */
internal class DockerEelMachineResolveForObsoleteFormatClosure3(private val machine: DockerEelMachine) :
  suspend (RemoteServer<DockerCloudConfiguration>) -> DockerAgentContainer? {
  override suspend fun invoke(server: RemoteServer<DockerCloudConfiguration>): DockerAgentContainer? = machine.resolveContainer(server)
}

/** Local connections first (sorted by descending "is local"). */
internal class DockerEelMachineFindContainerInAnyServerInvokeSuspendInlinedSortedByDescendingClosure2x1 :
  Comparator<RemoteServer<DockerCloudConfiguration>> {
  override fun compare(a: RemoteServer<DockerCloudConfiguration>, b: RemoteServer<DockerCloudConfiguration>): Int =
    compareValues(b.configuration.hasLocalConnectionConfig(), a.configuration.hasLocalConnectionConfig())
}

/** One server's search: settles the shared result through [lookUpContainer]. */
internal class DockerEelMachineFindContainerInAnyServerClosure2x1x1(
  private val getContainerFromServer: suspend (RemoteServer<DockerCloudConfiguration>) -> DockerAgentContainer?,
  private val server: RemoteServer<DockerCloudConfiguration>,
  private val result: CompletableDeferred<Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>>,
  private val finishedCount: AtomicInteger,
  private val totalServers: Int,
  private val exceptions: ConcurrentList<Throwable>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // "None found" completes the shared result with null, which the caller returns as its nullable result.
    @Suppress("UNCHECKED_CAST")
    lookUpContainer(getContainerFromServer, server, result as CompletableDeferred<Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>?>,
                    finishedCount, totalServers, exceptions)
  }
}

/** Starts a socket proxy in the container for the agent's gRPC unix socket and adds it as a transport of the session. */
internal class DockerEelMachineInitDockerUnixSocketTransportsClosure2(
  private val unixSockets: IjentPosixApi.IjentTransportUnixSockets,
  private val ijentApi: IjentPosixApi,
  private val container: DockerAgentContainer,
  private val session: IjentSession.Posix,
  private val user: String,
  private val machine: DockerEelMachine,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val (input, output) = DockerEelMachine.startProxyProcess(container, session, user, machine, unixSockets, unixSockets.grpcSocketPath) ?: return
    unixSockets.addTransport(input, output)
  }
}
