/*
 * Fetches an IDE backend through a helper container and records the result as the deploy data for
 * the Gateway open strategy. It runs as a suspend function value taking a coroutine scope. The
 * steps must run in order: a worker is deployed into the helper container, and that worker
 * downloads the archive into a directory prepared for the main container's OS and extracts it
 * there. The host accessor then finds the extracted IDE, and `state.deployData` is replaced with
 * it.
 */
package com.intellij.clouds.docker.gateway.download

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.clouds.docker.gateway.DevcontainerOpenStrategy
import com.intellij.clouds.docker.gateway.effectiveConfig
import com.intellij.clouds.docker.gateway.utils.getPathString
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.utils.throwCancellationExceptionIfCanceled
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.remoteDev.util.createSubProgress
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.ssh.DeployFlowUtil
import com.jetbrains.gateway.ssh.DeployTargetOS
import com.jetbrains.gateway.ssh.HostDeployInputs
import com.jetbrains.gateway.ssh.IdeInfo
import com.jetbrains.gateway.ssh.RemoteHostBackendDownloader
import com.jetbrains.gateway.ssh.deploy.DeployTargetInfo
import kotlinx.coroutines.CoroutineScope

import java.nio.file.Paths

// Downloads and extracts the IDE backend using a worker deployed in the helper container.
internal class DevcontainersBackendDownloaderUseHelperContainerForDownloadBackendIfNecessaryClosure2x1(
  private val progress: ProgressIndicator,
  private val helperContainer: DockerAgentContainer,
  private val receiver: DevcontainerDeployContext,
  private val downloader: RemoteHostBackendDownloader,
  private val mainContainerOs: DeployTargetOS,
  private val state: DevcontainerOpenStrategy.Gateway,
  private val info: HostDeployInputs.FullySpecified
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val mainContainerConfig = receiver.effectiveConfig
    // The dummy context is built from the main container's effective config, so the worker is
    // deployed with that configuration.
    val context = helperContainer.prepareDummyContext(mainContainerConfig)
    val checks = DeployFlowUtil.ChecksConfig.NO_CHECKS
    // Host checks are skipped, and a null worker ends the flow with an IllegalStateException.
    val helperContainerWorker = checkNotNull(DeployFlowUtil.checkHostAndDeployWorker(progress, context, checks)) {
      "Cannot deploy worker in to the helper container."
    }
    DevcontainerBackendDownloader.logger.info("Worker is deployed in to the helper container.")

    progress.text = GatewayBundle.message("ssh.deploy.downloading")
    val targetPath = downloader.prepareDownloadDir(helperContainerWorker, mainContainerOs)
    val ideArchivePath = targetPath / downloader.archiveExtension
    progress.throwCancellationExceptionIfCanceled()

    // The download reports into a sub-progress given a 0.4 share, and the bar is then set to 0.8
    // before extraction.
    val downloadProgress = progress.createSubProgress(0.4)
    val availableSpace = helperContainerWorker.getAvailableSpace(targetPath)
    downloader.downloadArchiveOnRemote(
      downloadProgress,
      helperContainerWorker,
      ideArchivePath,
      availableSpace
    )

    DevcontainerBackendDownloader.logger.info("IDE backed successfully downloaded by helper container")
    progress.throwCancellationExceptionIfCanceled()

    progress.fraction = 0.8
    progress.text = GatewayBundle.message("ssh.deploy.extractingArchive")
    helperContainerWorker.extractArchive(ideArchivePath, targetPath)
    // A null host accessor throws here, after the archive has already been extracted.
    val hostAccessor = state.hostAccessor!!
    // The directory's last segment is the match key: a target directory named "ide-x" selects the
    // IDE whose path ends with "ide-x". If no IDE matches, `first` throws NoSuchElementException.
    val installedIde = hostAccessor.getInstalledIDEs().first {
      it.pathToIde.endsWith(targetPath.getPathString().let { Paths.get(it).fileName.toString() })
    }
    // The incoming inputs are nested as the last argument, and the target becomes NoDeploy,
    // pointing at the installed IDE's path.
    state.deployData = HostDeployInputs.FullySpecified(
      info.remoteProjectPath,
      DeployTargetInfo.NoDeploy(
        installedIde.pathToIde,
        installedIde as IdeInfo
      ),
      info
    )

    DevcontainerBackendDownloader.logger.info("IDE backed archive successfully extracted by helper container")
  }
}
