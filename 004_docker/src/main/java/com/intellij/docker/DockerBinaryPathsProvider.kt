package com.intellij.docker

import com.intellij.docker.DockerCloudConfiguration.Companion.hasLocalConnectionConfig
import com.intellij.docker.cli.CliExecutor
import com.intellij.docker.utils.tryFindExePath
import com.intellij.docker.utils.tryToFindInPath
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.getOrCreateUserData
import com.intellij.util.SuspendingLazy
import com.intellij.util.suspendingLazy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import org.jetbrains.annotations.ApiStatus

@Service
@ApiStatus.Experimental
class DockerBinaryPathsProvider private constructor(private val scope: CoroutineScope) {
  /**
   * Stays null until init() runs; getLocalDockerPath fails with an error before that.
   */
  private var dockerPath: SuspendingLazy<String>? = null

  fun init() {
    // Locking keeps concurrent init() calls from creating two lazy lookups, so the probe runs at
    // most once per service.
    synchronized(this) {
      if (dockerPath == null) {
        // Runs on the IO dispatcher under any modality, so the probe is not blocked by modal
        // dialogs.
        dockerPath = suspendingLazy(scope,
                                    ModalityState.any().asContextElement() + Dispatchers.IO) {
          tryFindExePath("docker", false) { CliExecutor(it) }!!
        }
      }
    }
  }

  /**
   * Returns the local Docker CLI executable path, found lazily by probing local executables.
   */
  suspend fun getLocalDockerPath(): String = with(dockerPath ?: error("Docker path not initialized")) {
    getValue()
  }

  /**
   * Obtains the Docker client path for the provided configuration.
   *
   * @param configuration The DockerCloudConfiguration object that holds the configuration details.
   * If this configuration has a local connection config, the local Docker path is used.
   * Otherwise, the path is located through the configuration and cached in it.
   * @return a string representing the path to the Docker client executable.
   */
  suspend fun getDockerPathWithAutodetection(configuration: DockerCloudConfiguration): String {
    if (configuration.hasLocalConnectionConfig()) {
      return getLocalDockerPath()
    }
    else {
      val projectCache = configuration.cache

      // One lazy lookup is cached per configuration cache, so repeated calls reuse the first
      // result instead of locating the command again.
      return projectCache.getOrCreateUserData(KEY) {
        suspendingLazy(scope, ModalityState.any().asContextElement() + Dispatchers.IO,
                       DockerBinaryPathsProviderGetDockerPathWithAutodetectionClosure2x1(configuration))
      }.getValue()
    }
  }

  companion object {
    private const val DEFAULT_DOCKER_EXECUTABLE_ON_MAC_OS_X: String = "/usr/local/bin/docker"
    private val KEY: Key<SuspendingLazy<String>> = Key("com.intellij.docker.DockerBinaryPathsProvider.remote.path")

    @JvmStatic
    fun computeDockerPath(): String = when {
      // On macOS the fixed path is returned without checking the file exists.
      SystemInfo.isMac -> DEFAULT_DOCKER_EXECUTABLE_ON_MAC_OS_X
      else -> tryToFindInPath(if (SystemInfo.isWindows) "docker.exe" else "docker")
    }

    /**
     * Calls init() on every fetch so callers can use getLocalDockerPath right away; repeated calls
     * are harmless.
     */
    suspend fun getInstanceAsync(): DockerBinaryPathsProvider =
      ApplicationManager.getApplication().serviceAsync<DockerBinaryPathsProvider>()
        .apply { init() }
  }
}
