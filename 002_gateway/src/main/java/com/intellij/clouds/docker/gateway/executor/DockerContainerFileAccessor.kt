/*
 * Moves files between the local machine and a Docker container, doing each transfer on
 * Dispatchers.IO. Uploads from a local file resolve a tar ownership strategy the first time they
 * need it and reuse it afterwards. Downloads await the archive stream the container returns for a
 * path and copy it into a local file or into a stream the caller provides. Uploads from a stream
 * send the raw bytes with no ownership strategy.
 */
package com.intellij.clouds.docker.gateway.executor

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.util.DockerContainerUtil
import com.intellij.docker.agent.util.TarArchiveEntriesOwnershipStrategy
import com.intellij.openapi.diagnostic.Logger
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.util.SuspendingLazy
import com.intellij.util.io.await
import com.intellij.util.io.copyToAsync
import com.jetbrains.gateway.ssh.deploy.HostFileAccessor
import com.jetbrains.gateway.ssh.deploy.TransferProgressTracker
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * File accessor for files located in a container.
 */
class DockerContainerFileAccessor(
  val server: RemoteServer<DockerCloudConfiguration>,
  val container: DockerAgentContainer,
  private val uploadFilesOwnerResolver: suspend () -> String,
) : HostFileAccessor {
  companion object {
    private val LOG = Logger.getInstance(DockerContainerFileAccessor::class.java)
  }

  /**
   * Computed in the shared main coroutine scope on first use, so the owner resolver is not called
   * until an upload needs it.
   */
  private val uploadingFileOwnershipStrategy: SuspendingLazy<TarArchiveEntriesOwnershipStrategy> =
    DockerMainCoroutineScopeHolder.getInstance().suspendingLazy {
      val uploadFileOwner = uploadFilesOwnerResolver.invoke()
      DockerContainerUtil.safeGetOwnershipStrategy(container, uploadFileOwner)
    }

  suspend fun uploadFile(sourceFile: Path, remoteTarget: String, progressCallback: TransferProgressTracker?) {
    withContext(Dispatchers.IO) {
      // Suspends until the strategy is ready; the first upload starts its resolution.
      val ownershipStrategy = uploadingFileOwnershipStrategy.getValue()
      if (LOG.isDebugEnabled) {
        LOG.debug("Uploading file '$sourceFile' to '$remoteTarget' with ownership strategy '$ownershipStrategy'")
      }
      DockerContainerUtil.copyRegularFileToContainer(container, sourceFile, remoteTarget, ownershipStrategy)
    }
  }

  /**
   * The container's stream is written unchanged to localTarget, and any existing file there is
   * overwritten.
   */
  suspend fun downloadFile(remotePath: String, localTarget: Path, progressCallback: TransferProgressTracker?) {
    withContext(Dispatchers.IO) {
      // Both streams are closed by use even if copying fails.
      container.copyArchiveFromContainer(remotePath).await().use { inputStream ->
        localTarget.toFile().outputStream().use { outputStream ->
          inputStream.copyToAsync(outputStream)
        }
      }
    }
  }

  /**
   * Only the container stream is closed here; targetStream stays open for the caller to close.
   */
  override suspend fun downloadFileToLocalStream(
    remotePath: String,
    targetStream: OutputStream,
    progressCallback: TransferProgressTracker?,
  ) {
    withContext(Dispatchers.IO) {
      container.copyArchiveFromContainer(remotePath).await().use { inputStream ->
        inputStream.copyToAsync(targetStream)
      }
    }
  }

  suspend fun uploadFileFromLocalStream(
    remoteTarget: String,
    sourceStream: InputStream,
    progressCallback: TransferProgressTracker?,
  ) {
    withContext(Dispatchers.IO) {
      // The whole source is read into memory before copying, and sourceStream is left open.
      container.copyContentToContainer(sourceStream.readAllBytes(), remoteTarget)
    }
  }

}
