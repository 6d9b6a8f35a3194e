/*
 * Downloads the IDE backend for a devcontainer inside a short-lived helper Docker container. The
 * helper container writes into a shared Docker volume mounted at DOWNLOAD_DIR. The entry point
 * reads the fully specified deploy inputs and picks a downloader from the deploy target. It then
 * starts the helper container with the volume mounted and runs the download closure under
 * safeCatching, logging and rethrowing any failure. The remaining helpers extract an archive on a
 * host, create a per-hash download directory and wrap a container in a minimal deploy context.
 */
package com.intellij.clouds.docker.gateway.download

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.clouds.docker.gateway.executor.DockerCommandExecutor
import com.intellij.clouds.docker.gateway.executor.wrap
import com.intellij.clouds.docker.gateway.getGatewayStrategy
import com.intellij.clouds.docker.gateway.utils.HelperImage
import com.intellij.clouds.docker.gateway.utils.withHelperContainer
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.ProxyAwareHttpClientFactory
import com.intellij.docker.agent.ServicesRegistrar
import com.intellij.docker.agent.devcontainers.DevcontainersSharedVolume
import com.intellij.docker.agent.settings.DockerMount
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.agent.util.toClientMount
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.registry.Registry
import com.intellij.remoteServer.configuration.RemoteServer
import com.jetbrains.gateway.ssh.DeployTargetOS
import com.jetbrains.gateway.ssh.FileSystemItem
import com.jetbrains.gateway.ssh.HighLevelHostAccessor
import com.jetbrains.gateway.ssh.HostDeployContext
import com.jetbrains.gateway.ssh.HostDeployInputs
import com.jetbrains.gateway.ssh.LinkRemoteHostDownloader
import com.jetbrains.gateway.ssh.LocalFileRemoteHostDownloader
import com.jetbrains.gateway.ssh.RemoteHostBackendDownloader
import com.jetbrains.gateway.ssh.deploy.DeployTargetInfo
import com.jetbrains.gateway.ssh.deploy.ShellArgument
import com.jetbrains.gateway.ssh.util.makeRemotePath
import java.net.Proxy
import java.net.URI

/**
 * The shared volume's mount point inside the helper container, and the root under which
 * prepareDownloadDir creates one directory per download hash.
 */
private const val DOWNLOAD_DIR = "/tmp/devcontainer-backends"

/**
 * A URL target goes through getLinkDownloader and a local file target uses
 * LocalFileRemoteHostDownloader; any other DeployBase subtype fails with an error.
 */
private fun DeployTargetInfo.DeployBase.createDownloader(): RemoteHostBackendDownloader {
  return when (this) {
    is DeployTargetInfo.DeployWithDownload -> getLinkDownloader(downloadUrl)
    is DeployTargetInfo.DeployFromLocalFile -> LocalFileRemoteHostDownloader(localFile)
    else -> error("Unexpected deploy type: $this")
  }
}

private val REGISTRY_KEY_IJENT_BACKEND_DOWNLOAD = "devcontainers.proxy.ijent.backend.download"

/**
 * DevcontainerBackendDownloader is chosen only when the proxy-settings supplier is registered,
 * returns non-null data, the proxy type is not DIRECT and the registry flag is on. With no
 * service, no proxy, a DIRECT proxy or the flag off, the plain link downloader is returned.
 */
private fun getLinkDownloader(downloadLink: URI): RemoteHostBackendDownloader {
  val proxy = (ServicesRegistrar.get(ServicesRegistrar.PROXY_SETTINGS_SERVICE) as (() -> ProxyAwareHttpClientFactory.ProxyData?)?)?.invoke()
  if (proxy != null && proxy.type != Proxy.Type.DIRECT
      && Registry.`is`(REGISTRY_KEY_IJENT_BACKEND_DOWNLOAD)) {
    return DevcontainerBackendDownloader(downloadLink)
  }
  return LinkRemoteHostDownloader(downloadLink)
}


/**
 * Returns without doing anything when the target is not a DeployBase. It fails when the deploy
 * data is not FullySpecified or the devcontainer or its agent is missing.
 */
suspend fun DevcontainerDeployContext.useHelperContainerForDownloadBackendIfNecessary(progress: ProgressIndicator) {
  val deployState = getGatewayStrategy()
  val deployData = deployState.deployData as? HostDeployInputs.FullySpecified
                     ?: error("Deploy data should be fully specified for download")

  val deployTarget = deployData.deployTarget

  if (deployTarget !is DeployTargetInfo.DeployBase) {
    return
  }

  val downloader = deployTarget.createDownloader()

  // The OS is guessed through the main container's accessor, not the helper's, and is handed to
  // the closure.
  val mainContainerOs = deployData.hostAccessor.guessOs()

  val agent = devcontainer?.agent ?: error("Context should be fully specified.")

  val image = HelperImage.BackendDownload
  DevcontainerBackendDownloader.logger.info("Trying to download backed with helper container... image: ${image.tag}")

  // The shared volume is fetched or created before the helper starts, so its name can be mounted
  // at DOWNLOAD_DIR by the container configuration block.
  val devcontainersSharedVolume = DevcontainersSharedVolume.getOrCreateSharedVolume(agent)
  withHelperContainer(agent, image, {
    val mount = DockerMount(devcontainersSharedVolume.volume.name, DOWNLOAD_DIR, "volume").toClientMount()
    withMounts(listOf(mount))
  }) { helperContainer ->
    DevcontainerBackendDownloader.logger.info("Helper container created.")

    // On failure the throwable is logged with its stack and then replaced by an
    // IllegalStateException that carries only its string form.
    safeCatching(
      DevcontainersBackendDownloaderUseHelperContainerForDownloadBackendIfNecessaryClosure2x1(progress, helperContainer, this, downloader, mainContainerOs, deployState, deployData)
    ).onFailure {
      DevcontainerBackendDownloader.logger.warn(it)
      error(it.toString())
    }
  }
}

/**
 * Extract archive on remote host.
 * Afterwards the archive is removed from the remote host, whether extraction succeeded or not.
 */
internal suspend fun HighLevelHostAccessor.extractArchive(archiveLocation: ShellArgument.RemotePath, downloadRemotePath: ShellArgument.RemotePath) {
  // The archive is removed on both success and failure, including when creating the marker fails.
  // The .expandSucceeded marker is written only after expandArchive returns, so its presence means
  // expansion finished.
  try {
    expandArchive(archiveLocation, downloadRemotePath, 600_000)
    val expandSucceededFile = downloadRemotePath / ".expandSucceeded"
    createPathOnRemote(expandSucceededFile, FileSystemItem.File)
  }
  catch (t: Throwable) {
    removePathOnRemote(archiveLocation)
    throw t
  }
  removePathOnRemote(archiveLocation)
}

/**
 * The directory is named by the downloader's hash for the given OS, so targets whose hashes differ
 * get separate directories under DOWNLOAD_DIR.
 */
internal suspend fun RemoteHostBackendDownloader.prepareDownloadDir(worker: HighLevelHostAccessor, os: DeployTargetOS): ShellArgument.RemotePath {
  val installDir = worker.makeRemotePath(DOWNLOAD_DIR)

  val downloadHash = getDownloadHash(os)
  val downloadDirectory = installDir / downloadHash
  worker.createPathOnRemote(downloadDirectory)
  return downloadDirectory
}

/**
 * The deploy data holds only host info built from a command executor bound to this container and
 * server. Config is Unit, and hostAccessor and remoteProjectPath stay null because their setters
 * are private and nothing here assigns them.
 */
internal fun DockerAgentContainer.prepareDummyContext(server: RemoteServer<DockerCloudConfiguration>): HostDeployContext<Unit> {

  val commandExecutor = DockerCommandExecutor(server, this)
  val hostInfo = HostDeployInputs.WithHostInfo(commandExecutor.wrap())

  class HelperContainerDeployContext(inputs: HostDeployInputs.WithHostInfo) : HostDeployContext<Unit> {
    override var config: Unit = Unit

    override var deployData: HostDeployInputs = inputs

    override var hostAccessor: HighLevelHostAccessor? = null
      private set

    override var remoteProjectPath: String? = null
      private set
  }

  val helperContainerContext = HelperContainerDeployContext(hostInfo)

  return helperContainerContext
}
