/*
 * Top-level helpers for the Docker server configurations kept by RemoteServersManager and the
 * runtimes tracked by DockerRuntimesManager. Most server lookups list the servers of
 * DockerCloudType and filter them by name, project visibility or the default configurator id.
 * getOrCreateDockerLocalServer reuses the default server, or creates one and registers it.
 * onTemporaryAgentConnection opens a short-lived agent for one suspend block. The two path
 * converters map between local paths and Docker machine paths using the configuration's path
 * mappings, and return paths unchanged on Linux.
 */
@file:JvmName("DockerUtils")

package com.intellij.docker.utils

import com.intellij.docker.DockerAgentConnector
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudType
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.DockerRuntimesManager
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.deployment.DockerRunConfig
import com.intellij.docker.runtimes.DockerContainerRuntime
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.runtimes.DockerPhysicalRuntime
import com.intellij.docker.runtimes.DockerVolumeRuntime
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServersManager
import com.intellij.util.containers.nullize

/**
 * Collects the server names the run configs refer to into a set, dropping null names. It then
 * returns the Docker servers whose name is not in that set and that are visible in the project.
 */
fun List<DockerRunConfig.Wrapper>.allServersExceptKnowns(project: Project): List<RemoteServer<DockerCloudConfiguration>> =
  mapNotNull {
    it.config.serverName
  }.toSet().let { names ->
    getDockerServers().filter { server ->
      names.contains(server.name).not() &&
      server.configuration.isVisibleInProject(project)
    }
  }

fun getDockerCloudConfiguration(accountName: String?): DockerCloudConfiguration {
  // Null, empty and whitespace-only names fail before any lookup. A name with no matching Docker
  // server also throws, so callers never receive null.
  if (accountName == null || accountName.isBlank()) throw IllegalStateException("Docker account not specified")
  val server = RemoteServersManager.getInstance().findByName(accountName, DockerCloudType.getInstance())
               ?: throw IllegalStateException("Docker account not found")
  return server.configuration
}

/**
 * nullize turns an empty collection into null, so a volume counts as in use only when at least one
 * container is attached.
 */
fun DockerVolumeRuntime.isInUse() = attachedContainers.nullize() != null

val DockerContainerRuntime.image: DockerImageRuntime?
  get() {
    val runtimesManager = context.runtimesManager

    // Searches all four runtime maps and keeps only image runtimes. Returns the first one whose id
    // equals the container's imageId, or null when none matches.
    return (runtimesManager.containers.values +
            runtimesManager.images.values +
            runtimesManager.networks.values +
            runtimesManager.volumes.values).filterIsInstance<DockerImageRuntime>().firstOrNull {
      it.id == imageId
    }
  }

fun getOrCreateDockerLocalServer(): RemoteServer<DockerCloudConfiguration> =
  getDockerLocalServer() ?: createDefaultDockerServer().also {
    it.addToServersManagerIfNeeded()
    // The new configuration is also adjusted, but only in unit-test or integration-test mode.
    if (ApplicationManager.getApplication().isUnitTestMode || ApplicationManagerEx.isInIntegrationTest()) {
      it.configuration.fixDefaultDockerConfigurationIfNeeded()
    }
  }

fun getDockerLocalServer(): RemoteServer<DockerCloudConfiguration>? = getDockerServers().firstOrNull {
  isDefaultDockerServer(it)
}

/**
 * Creates a fresh agent in a child of the main coroutine scope and connects it with this
 * configuration. The finally block disconnects it even when onConnected throws, and the block's
 * result is returned.
 */
suspend fun <T> DockerCloudConfiguration.onTemporaryAgentConnection(onConnected: suspend (DockerAgent) -> T): T {
  val temporaryAgent = DockerAgent.createInstance(DockerMainCoroutineScopeHolder.getInstance().createChildScope())
  DockerAgentConnector(this, temporaryAgent).connect()
  return try {
    onConnected(temporaryAgent)
  }
  finally {
    temporaryAgent.disconnect()
  }
}

fun RemoteServer<DockerCloudConfiguration>.addToServersManagerIfNeeded() {
  val server = this
  RemoteServersManager.getInstance().apply {
    // Registration is skipped when a Docker server with the same name already exists, so repeated
    // calls add it only once.
    if (findByName(server.name, DockerCloudType.getInstance()) == null) {
      addServer(server)
    }
  }
}

fun createDefaultDockerServer(name: String? = null): RemoteServer<DockerCloudConfiguration> {
  val manager = RemoteServersManager.getInstance()
  val type = DockerCloudType.getInstance()

  return if (name != null) {
    manager.createServer(type, name)
  }
  else {
    manager.createServer(type)
  }
}

fun getDockerServers(): List<RemoteServer<DockerCloudConfiguration>> =
  RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance())

fun getDockerServersVisibleInProject(project: Project?): List<RemoteServer<DockerCloudConfiguration>> =
  RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance())
    .filter { it.configuration.isVisibleInProject(project) }

/**
 * Returns the first runtime group that is an R, or null. Reified R lets the instance check run at
 * run time.
 */
inline fun <reified R : DockerGroupRuntime<*>> DockerRuntimesManager.findRuntimesGroup(): R? = runtimeGroups.mapNotNull {
  if (it is R) {
    it
  }
  else {
    null
  }
}.firstOrNull()

inline fun <reified R : DockerPhysicalRuntime<*>> DockerRuntimesManager.findRuntimeById(id: String): R? {
  // Looks through containers, images, networks and volumes and returns the first runtime of type R
  // whose id matches, or null.
  return listOf(containers.values, images.values, networks.values, volumes.values).flatten().filterIsInstance<R>().find { it.id == id }
}

/**
 * The default server is recognized only by its configuration's customConfiguratorId, not by its
 * name.
 */
private fun isDefaultDockerServer(server: RemoteServer<DockerCloudConfiguration>): Boolean =
  server.configuration.customConfiguratorId == "DockerDefaultConnectionConfigurator"

/**
 * Wraps initValue in an AtomicProperty and registers listener to run after later changes.
 */
fun <T> atomicObservableProperty(initValue: T, listener: (T) -> Unit) : AtomicProperty<T> {
  return AtomicProperty(initValue).apply {
    afterChange(listener)
  }
}

fun convertDockerMachinePathToLocalPath(configuration: DockerCloudConfiguration, hostPath: String?): String? {
  if (hostPath == null) return null
  // Off Linux, the first mapping whose virtual machine path is a prefix of hostPath wins.
  if (SystemInfo.isLinux) return hostPath

  for (pathMapping in configuration.pathMappings) {
    val virtualMachinePath = pathMapping.virtualMachinePath!!
    if (!hostPath.startsWith(virtualMachinePath)) continue
    // For example, a mapping from /c/Users to C:\Users turns /c/Users/a into C:\Users/a, which
    // then gets system separators.
    return FileUtil.toSystemDependentName(pathMapping.localPath + hostPath.removePrefix(virtualMachinePath))
  }
  // When no mapping matches, the path is returned exactly as given.
  return hostPath
}

fun convertLocalPathToDockerMachinePath(configuration: DockerCloudConfiguration, hostPath: String?): String? {
  if (hostPath == null) return null
  if (SystemInfo.isLinux) return hostPath

  // Both the path and each mapping's local path are compared with forward slashes, so backslash
  // paths still match.
  val hostPathNormalized = FileUtil.toSystemIndependentName(hostPath)
  for (pathMapping in configuration.pathMappings) {
    val localPath = FileUtil.toSystemIndependentName(pathMapping.localPath)
    if (!hostPathNormalized.startsWith(localPath)) continue
    // For example, a mapping from C:\Users to /c/Users turns C:\Users\a into /c/Users/a, which is
    // then normalized.
    return FileUtil.normalize(pathMapping.virtualMachinePath + hostPathNormalized.removePrefix(localPath))
  }
  // Unlike the reverse conversion, an unmatched path comes back with forward slashes.
  return hostPathNormalized
}
