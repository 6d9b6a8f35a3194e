package com.intellij.docker.utils

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServersManager
import org.jetbrains.annotations.TestOnly

private val LOG = Logger.getInstance("#com.intellij.docker.DockerTestUtil")

/**
 * On Windows the named pipe is always used and DOCKER_HOST is ignored. Elsewhere a set DOCKER_HOST
 * wins over the default Unix socket.
 */
private val dockerSocketUrl: String = if (SystemInfoRt.isWindows) {
  "npipe:////./pipe/docker_engine"
}
else {
  System.getenv("DOCKER_HOST") ?: "unix:///var/run/docker.sock"
}

@TestOnly
fun DockerCloudConfiguration.fixDefaultDockerConfigurationIfNeeded() {
  // FD based Docker Engine API URLs are not supported on Unix, replace them with the default socket address
  if (SystemInfo.isUnix && apiUrl.contains("fd://")) {
    LOG.warn(
      "Replacing unsupported Docker Engine API URL from ${apiUrl} to ${dockerSocketUrl} and resetting certificates path ${certificatesPath} to an empty string")
    apiUrl = dockerSocketUrl
    // The certificates path is cleared together with the URL, so no certificate setting stays
    // paired with the new address.
    certificatesPath = ""
  }
}

@TestOnly
fun initializeDockerConfigurationForTest(serverName: String? = null): RemoteServer<DockerCloudConfiguration> {
  val remoteServersManager = RemoteServersManager.getInstance()
  val dockerCloudType = DockerCloudType.getInstance()

  // Reuse the server with this name if it exists, otherwise create and register a new one
  val testServerName = serverName ?: dockerCloudType.presentableName

  val dockerTestServer =
    remoteServersManager.findByName(testServerName, dockerCloudType) ?: remoteServersManager.createServer(
      dockerCloudType, testServerName).also { remoteServersManager.addServer(it) }

  // Changes the server's own configuration object, so the change persists for later lookups by
  // name.
  dockerTestServer.configuration.fixDefaultDockerConfigurationIfNeeded()

  return dockerTestServer as RemoteServer<DockerCloudConfiguration>
}
