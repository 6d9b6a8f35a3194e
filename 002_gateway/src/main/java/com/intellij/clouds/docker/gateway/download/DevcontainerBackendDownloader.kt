/*
 * Streams a backend archive from an HTTP link straight into a Docker container's filesystem,
 * writing through the container's root path so that ordinary local file APIs reach it. A
 * proxy-aware Ktor client fetches the link. The declared content length is checked against the
 * available space before any bytes are written. The body is then copied in fixed-size chunks while
 * the progress indicator shows the percentage done.
 */
package com.intellij.clouds.docker.gateway.download

import com.intellij.clouds.docker.gateway.executor.DockerContainerFileAccessor
import com.intellij.clouds.docker.gateway.utils.getPathString
import com.intellij.docker.agent.ProxyAwareHttpClientFactory
import com.intellij.docker.ijent.getEelDescriptor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.gateway.ssh.HighLevelHostAccessor
import com.jetbrains.gateway.ssh.LinkRemoteHostDownloader
import com.jetbrains.gateway.ssh.deploy.ShellArgument
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.net.URI
import java.nio.file.Files

class DevcontainerBackendDownloader(downloadLink: URI) : LinkRemoteHostDownloader(downloadLink) {
  private val BUF_SIZE = 16384
  // Multiplier applied to the download size to estimate the disk space needed
  private val ARCHIVE_FACTOR = 4

  override suspend fun downloadArchiveOnRemote(progressIndicator: ProgressIndicator, hostAccessor: HighLevelHostAccessor, remoteArchiveLocation: ShellArgument.RemotePath, availableSpace: Long) {
    // The cast throws ClassCastException if the host accessor is not container-backed.
    val dockerContainerFileAccessor = hostAccessor.fileAccessor as DockerContainerFileAccessor
    val containerDescriptor = dockerContainerFileAccessor.container.getEelDescriptor(dockerContainerFileAccessor.server)
    // Resolving the remote path under the container's root lets Files.newOutputStream below write
    // into the container.
    val target = containerDescriptor.rootPath.resolve(remoteArchiveLocation.getPathString())

    ProxyAwareHttpClientFactory.newClientUsingProxyIfPossible().use { client: HttpClient ->
      client.prepareGet(downloadLink.toString()).execute { response: HttpResponse ->
        val input = response.bodyAsChannel().toInputStream()
        input.use {
            // A missing length becomes 0 and fails the check, which also keeps the percentage
            // division below from dividing by zero.
            val contentLength = response.contentLength() ?: 0L
            check(contentLength > 0) { "Cannot get a correct content length, the client returned $contentLength" }
            // For example, a 500 MB archive needs 2000 MB free, since the multiplier is 4.
            val estimatedSpaceRequirement = contentLength * ARCHIVE_FACTOR
            check(estimatedSpaceRequirement <= availableSpace) { "Not enough space to download the backend, required: ${StringUtil.formatFileSize(estimatedSpaceRequirement)}, actual: ${StringUtil.formatFileSize(availableSpace)}" }

            Files.newOutputStream(target).use { outputStream ->
              val buffer = ByteArray(BUF_SIZE)
              var bytesRead: Int
              var totalBytesRead = 0L
              // read returns -1 at end of stream; the also block stores each chunk's byte count
              // for the write.
              while (input.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
                totalBytesRead += bytesRead.toLong()
                // For example, 4096 of 16384 bytes read gives "25.0", formatted with the default
                // locale's decimal separator.
                val percentFormatted = String.format("%.1f", (totalBytesRead.toDouble() / contentLength) * 100)
                progressIndicator.text2 = "$percentFormatted%"
              }
            }
        }
      }
    }

  }

  companion object {
    internal val logger: Logger = Logger.getInstance(DevcontainerBackendDownloader::class.java)
  }
}
