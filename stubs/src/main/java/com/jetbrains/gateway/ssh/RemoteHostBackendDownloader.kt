// Stand-in for the connector's backend downloaders: they put a backend archive on the remote host.
package com.jetbrains.gateway.ssh

import com.intellij.openapi.progress.ProgressIndicator
import com.jetbrains.gateway.ssh.deploy.ShellArgument
import java.net.URI
import java.nio.file.Path

abstract class RemoteHostBackendDownloader {
  open val archiveExtension: String get() = "backend.tar.gz"

  /** A name of the download for [os]: the same source for the same OS gives the same name. */
  abstract fun getDownloadHash(os: DeployTargetOS): String

  abstract suspend fun downloadArchiveOnRemote(progressIndicator: ProgressIndicator, hostAccessor: HighLevelHostAccessor,
                                               remoteArchiveLocation: ShellArgument.RemotePath, availableSpace: Long)
}

open class LinkRemoteHostDownloader(protected val downloadLink: URI) : RemoteHostBackendDownloader() {
  override fun getDownloadHash(os: DeployTargetOS): String = Integer.toHexString("$downloadLink/$os".hashCode())

  /**
   * Throws, unlike the connector's downloader, which puts the linked archive on the host.
   */
  override suspend fun downloadArchiveOnRemote(progressIndicator: ProgressIndicator, hostAccessor: HighLevelHostAccessor,
                                               remoteArchiveLocation: ShellArgument.RemotePath, availableSpace: Long): Unit =
    throw UnsupportedOperationException("The connector's own download of $downloadLink is not part of this host")
}

class LocalFileRemoteHostDownloader(val localFile: Path) : RemoteHostBackendDownloader() {
  override fun getDownloadHash(os: DeployTargetOS): String = Integer.toHexString("$localFile/$os".hashCode())

  /**
   * Throws, unlike the connector's downloader, which uploads localFile to the host.
   */
  override suspend fun downloadArchiveOnRemote(progressIndicator: ProgressIndicator, hostAccessor: HighLevelHostAccessor,
                                               remoteArchiveLocation: ShellArgument.RemotePath, availableSpace: Long): Unit =
    throw UnsupportedOperationException("The connector's upload of $localFile is not part of this host")
}
