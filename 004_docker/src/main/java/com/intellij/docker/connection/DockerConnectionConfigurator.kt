package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.ijent.DockerEelDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.platform.eel.provider.getEelDescriptor
import com.intellij.platform.eel.provider.utils.JEelUtils
import com.intellij.remoteServer.configuration.RemoteServer
import java.nio.file.Path
import kotlin.text.endsWith

const val DOCKER_SSH_CONFIGURATOR_ID: String = "DockerSshConnectionConfigurator"
/**
 * The key is namespaced under the configurator id, so it cannot clash with data stored by other
 * configurators.
 */
const val DOCKER_SSH_CONFIG_ID: String = "$DOCKER_SSH_CONFIGURATOR_ID.SshConfigId"
const val CONTAINER_MANAGEMENT_TOOL: String = "ContainerManagementTool"

internal val DOCKER_DEFAULT_EXECUTABLE =
  if (SystemInfo.isWindows) "docker.exe" else "docker"

internal val DOCKER_COMPOSE_DEFAULT_EXECUTABLE =
  if (SystemInfo.isWindows) "docker-compose.exe" else "docker-compose"

/**
 * Matches only the standalone binary name at the end of the path, e.g. "/usr/bin/docker-compose"
 * is true but "/usr/bin/docker" is false.
 */
internal fun String.isDockerComposeV1(): Boolean {
  return endsWith(DOCKER_COMPOSE_DEFAULT_EXECUTABLE)
}

val RemoteServer<DockerCloudConfiguration>.sshId: String?
  get() {
    // Returns null unless the SSH configurator owns this configuration, even if the key happens to
    // be present.
    return configuration.let { if (it.customConfiguratorId == DOCKER_SSH_CONFIGURATOR_ID) it else null }
      ?.contributedData
      ?.get(DOCKER_SSH_CONFIG_ID)
  }

@Suppress("IncorrectServiceRetrieving")
fun isInDocker(contextPath: Path?): Boolean {
  // A null path, or one that does not map to an eel path, yields false.
  return contextPath?.let { JEelUtils.toEelPath(it)?.descriptor } is DockerEelDescriptor
}

@Suppress("IncorrectServiceRetrieving")
fun isInDocker(project: Project): Boolean {
  return project.getEelDescriptor() is DockerEelDescriptor
}
