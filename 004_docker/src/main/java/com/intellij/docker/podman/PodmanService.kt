/*
 * Resolves a Podman executable and connection for a Docker cloud configuration, then builds from
 * them either a Docker-compatible CLI or an agent config that reaches Podman through a socket.
 * Both public builders go through getPodmanConfigurationAndConnection: the executable comes from
 * the configuration's contributed data or else from the lazily resolved local path, and the
 * connection is either direct or a named system connection. Executors are cached per executable
 * path. `podman info` results are cached per path behind a mutex, so concurrent callers share one
 * result.
 */
package com.intellij.docker.podman

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.agent.cli.podman.PodmanInfo
import com.intellij.docker.agent.client.ProcessBasedDummySocket
import com.intellij.docker.cli.PodmanCliExecutor
import com.intellij.docker.cli.createPodmanDockerCli
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.SuspendingLazy
import com.intellij.util.suspendingLazy
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.JvmStatic
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
@Service
class PodmanService(coroutineScope: CoroutineScope) {
  companion object {
    @JvmStatic
    fun getInstance(): PodmanService = service<PodmanService>()
  }

  /**
   * Resolved in the service's coroutine scope on first request; a null value makes
   * getPodmanConfigurationData return null unless the configuration names an executable.
   */
  private val localPodmanExecutablePath: SuspendingLazy<String?> = coroutineScope.suspendingLazy(
    initializer = PodmanServiceLocalPodmanExecutablePathClosure()
  )

  suspend fun getCachedPodmanExecutablePath(): String? {
    return localPodmanExecutablePath.getValue()
  }

  suspend fun getPodmanConfigurationData(config: DockerCloudConfiguration): PodmanConfigurationData? {
    // Contributed data wins over the local lookup; with neither present, the elvis chain ends in
    // return null.
    val podmanExePath = config.contributedData?.get("PodmanConnectionConfigurator.PodmanExecutable") ?: localPodmanExecutablePath.getValue() ?: return null
    val podmanSystemConnectionName = config.contributedData?.get("PodmanConnectionConfigurator.PodmanConnectionName")

    // Reuses one executor per executable path for the life of the service.
    val podmanCli = cache.getOrPut(podmanExePath) { PodmanCliExecutor(podmanExePath) }
    return PodmanConfigurationData(podmanCli, podmanSystemConnectionName)
  }

  suspend fun getDockerCompatibleCli(config: DockerCloudConfiguration): DockerCli {
    val (podmanCli, connectionConfiguration) = getPodmanConfigurationAndConnection(config)
    return createPodmanDockerCli(podmanCli, connectionConfiguration)
  }

  suspend fun getDockerAgentConfig(config: DockerCloudConfiguration): DockerAgentConfig {
    val (podmanCli, podmanConnection) = getPodmanConfigurationAndConnection(config)
    // Direct is only chosen on Linux without a connection name; the reported service socket is
    // preferred, otherwise the socket's connection comes from a blocking call run inside
    // ProcessBasedDummySocket.
    if (podmanConnection == PodmanInstanceConnection.Direct) {
      return tryGetDockerAgentConfigViaRemoteSocket(podmanCli) ?: DockerAgentConfig.WithConnectionViaSocket { ProcessBasedDummySocket { runBlockingMaybeCancellable(PodmanServiceGetDockerAgentConfigClosure2x1x1(podmanCli)) } }
    }

    // The cast holds because getPodmanConnectionConfiguration returns only Direct or
    // SystemConnection, and Direct already returned above.
    val connectionName = (podmanConnection as PodmanInstanceConnection.SystemConnection).connectionName
    // Errors when listConnections returns null or no entry has the requested name.
    val connectionToGetSocketFrom = podmanCli.listConnections()?.firstOrNull { it.name == connectionName } ?: error("Could not find system connection $connectionName")
    // A rootful name such as "dev-root" becomes "dev"; names without the suffix stay unchanged.
    val connectionNoRoot = connectionToGetSocketFrom.name.removeSuffix("-root")

    val user = URI(connectionToGetSocketFrom.uri).userInfo ?: error("User name is not specified for Podman machine $connectionNoRoot")
    return DockerAgentConfig.WithConnectionViaSocket { ProcessBasedDummySocket { runBlockingMaybeCancellable(PodmanServiceGetDockerAgentConfigClosure3x1x1(podmanCli, connectionNoRoot, user)) } }
  }

  private suspend fun tryGetDockerAgentConfigViaRemoteSocket(podmanCli: PodmanCliExecutor): DockerAgentConfig.Impl? {
    val podmanInfo = getPodmanInfoCaching(podmanCli)
    // Null here, or a blank path or a socket not reported as existing, sends the caller to its
    // fallback.
    val remoteSocket = podmanInfo.host.remoteSocket ?: return null

    val path = remoteSocket.path
    if (path.isNullOrBlank() || remoteSocket.exists != true) return null

    // A podman that asks a service reports the socket as a URI already ("unix:///..."), a local one as a plain path.
    val host = DockerAgentConfig.Impl("unix://" + path.removePrefix("unix://"), null)
    return host
  }

  /**
   * Keyed by executable path; entries are never removed.
   */
  private val cache = ConcurrentHashMap<String, PodmanCliExecutor>()

  /**
   * Serializes first-time `info` calls only; reads from a filled cache skip the lock.
   */
  private val cachedPodmanInfoMutex = Mutex()

  private val cachedPodmanInfo = ConcurrentHashMap<String, PodmanInfo>()

  private suspend fun getPodmanInfoCaching(cliExecutor: PodmanCliExecutor): PodmanInfo {
    val podmanExePath = cliExecutor.exePath
    cachedPodmanInfo[podmanExePath]?.let { return it }
    // Re-check under the lock so `info` runs at most once per executable
    return cachedPodmanInfoMutex.withLock {
      // A null info result throws without caching anything, so the next call tries again.
      cachedPodmanInfo[podmanExePath] ?: (cliExecutor.info() ?: error("podman info printed nothing")).also { cachedPodmanInfo[podmanExePath] = it }
    }
  }

  /**
   * Decides the connection kind from the configuration alone, without resolving an executable; off
   * Linux, a missing name throws ConfigurationException.
   */
  internal fun getConnectionConfiguration(config: DockerCloudConfiguration): PodmanInstanceConnection {
    val systemConnectionName = config.contributedData?.get("PodmanConnectionConfigurator.PodmanConnectionName")
    return getPodmanConnectionConfiguration(systemConnectionName)
  }

  private suspend fun getPodmanConfigurationAndConnection(config: DockerCloudConfiguration): Pair<PodmanCliExecutor, PodmanInstanceConnection> {
    // Null configuration data means no executable could be found, which turns into an error here.
    val podmanConfiguration = getPodmanConfigurationData(config) ?: error("Could not retrieve Podman configuration from $config")
    return podmanConfiguration.podmanCli to getPodmanConnectionConfiguration(podmanConfiguration.systemConnection)
  }

  private fun getPodmanConnectionConfiguration(systemConnectionName: String?): PodmanInstanceConnection {
    // No connection name means talking to podman directly, which only Linux allows; other systems
    // need a named system connection.
    if (systemConnectionName == null) {
      if (SystemInfo.isLinux) {
        return PodmanInstanceConnection.Direct
      }
      else {
        throw ConfigurationException(DockerBundle.message("PodmanConnectionExecutableEditor.connection.must.be.set", SystemInfo.OS_NAME))
      }
    }
    return PodmanInstanceConnection.SystemConnection(systemConnectionName)
  }
}
