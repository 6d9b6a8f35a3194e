/*
 * Application-wide service that fills a compose shared volume by running its helper service once
 * for each account API URL, effective compose project name and volume name. Each call writes a
 * helper override file and resolves the effective project name. Under one lock, it then either
 * claims the work by storing a fresh latch or takes the latch already stored. The claiming caller
 * runs a one-off compose run and releases the latch when done. Every other caller blocks on that
 * latch until the run ends.
 */
package com.intellij.docker.compose

import com.intellij.codeWithMe.ClientId
import com.intellij.docker.agent.util.getEffectiveDockerComposeProjectName
import com.intellij.docker.compose.cli.buildRunCommand
import com.intellij.docker.compose.cli.run
import com.intellij.docker.compose.service.commands.ServiceCmdExecUtils
import com.intellij.docker.compose.service.commands.SharedVolume
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.remoteRunRuntime.RemoteDockerRuntime
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.CapturingProcessRunner
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.util.ui.EDT
import java.nio.file.Path
import java.util.HashMap
import java.util.concurrent.CountDownLatch

@Service(Service.Level.APP)
class DockerComposeIntegrationService {

  private val lock = Object()

  /**
   * Guarded by lock and never cleared, so a latch with count zero means a run has ended, whether
   * or not it succeeded.
   */
  private val processed = HashMap<SharedVolumeKey, CountDownLatch>()

  /**
   * Populates the shared volume once per account, compose project and volume name;
   * concurrent callers wait until the running population has finished.
   */
  @JvmOverloads
  fun prePopulateSharedVolume(
    dockerRuntime: RemoteDockerRuntime,
    projectName: String?,
    configurationPaths: List<Path>,
    configurationVersion: String?,
    volume: SharedVolume,
    envs: Map<String, String>? = null,
  ) {

    // Runs outside the lock, so a helper override file is written even when this caller only
    // waits.
    val helpersConfiguration = ServiceCmdExecUtils.setupSharedService(configurationVersion, volume)

    val helpersConfigurationFile = ServiceCmdExecUtils.writeDockerComposeOverrideYml(helpersConfiguration)

    val composeProjectName = getEffectiveDockerComposeProjectName(
      projectName,
      configurationPaths,
      envs
    )

    // The first value is the latch itself, not the map key; the second is true only for the caller
    // that must run the population.
    val (key, startPopulate) = synchronized(lock) {
      val _key = SharedVolumeKey(dockerRuntime.account.apiUrl, composeProjectName, volume.volumeName)
      val latchBefore = processed[_key]
      // in case if there is an existing latch that is already set to 0, however the shared volume is missing (deleted manually for example)
      // so let's trigger repopulation
      val shouldTriggerRepopulation = latchBefore != null && latchBefore.count == 0L && !doesSharedVolumeExist(dockerRuntime, volume)

      // A latch that is still counting is always shared, and the volume listing is only done for
      // finished latches. That listing runs while holding the lock, so other callers wait for it.
      if (latchBefore != null && !shouldTriggerRepopulation) {
        return@synchronized latchBefore to false
      }
      // The new latch replaces the old one, whose waiters were already released because its count
      // was zero.
      CountDownLatch(1).also { processed[_key] = it } to true
    }

    if (startPopulate) {
      try {
        // The helper override is appended after the user's configuration files, so it is applied
        // last.
        doPrePopulateSharedVolume(dockerRuntime, configurationPaths + listOf(helpersConfigurationFile.toPath()), volume, projectName, envs)
      }
      finally {
        // Done in finally so waiters are released even if the run throws; a failed run is retried
        // only once the volume is found missing.
        key.countDown()
      }
    }
    else {
      // Waits with no timeout.
      key.await()
    }
  }

  private fun doPrePopulateSharedVolume(
    dockerRuntime: RemoteDockerRuntime,
    configurationPaths: List<Path>,
    volume: SharedVolume,
    projectName: String?,
    envs: Map<String, String>?,
  ) {
    LOG.info("Populate shared volume ${volume.volumeName}")

    val commandLine = buildRunCommand(dockerRuntime.account)
      .withFiles(configurationPaths)
      .withRemove(true)
      .withService(volume.serviceName)
      .withProjectName(projectName)
      .withEnvironment(envs)
      .withDetached(false)

    val progressText = DockerBundle.message("DockerComposeIntegrationService.progress.title.updating.volume", volume.volumeName)
    // On the EDT the run is wrapped in a cancellable modal progress; elsewhere it blocks the
    // current thread with whatever indicator is current.
    if (EDT.isCurrentThreadEdt()) {
      ProgressManager.getInstance().runProcessWithProgressSynchronously(
        Runnable {
          CapturingProcessRunner(
            commandLine.run(dockerRuntime, ProgressManager.getInstance().progressIndicator) as BaseProcessHandler<*>)
            .runProcess()
        },
        progressText,
        true,
        null)
    }
    else {
      CapturingProcessRunner(
        commandLine.run(dockerRuntime, ProgressManager.getInstance().progressIndicator) as BaseProcessHandler<*>)
        .runProcess()
    }
  }

  private fun doesSharedVolumeExist(dockerRuntime: RemoteDockerRuntime, volume: SharedVolume): Boolean {
    // Suffix match, since compose names volumes with a project prefix, e.g. "proj_data" matches
    // "data"; a volume from another project with the same suffix also matches.
    return dockerRuntime.getVolumes().any { it.volume.name.endsWith(volume.volumeName) }
  }

  private data class SharedVolumeKey(
    val account: String,
    val composeProjectName: String?,
    val volumeName: String,
  )

  companion object {
    private val LOG = Logger.getInstance(DockerComposeIntegrationService::class.java)

    @JvmStatic
    fun getInstance(): DockerComposeIntegrationService {
      // Throws with class loader and client details when the service is not registered.
      val service = ApplicationManager.getApplication().getService(DockerComposeIntegrationService::class.java)
        ?: throw RuntimeException("Cannot find service " + DockerComposeIntegrationService::class.java.name +
                                  " (classloader=" +
                                  DockerComposeIntegrationService::class.java.classLoader +
                                  ", client=" + ClientId.currentOrNull + ")")
      return service
    }
  }
}
