/*
 * Classifies Docker connections into a fixed set of kinds: a configurator id maps to a kind, and
 * the default local configurator is resolved by host operating system.
 */
package com.intellij.docker.settings

import com.intellij.openapi.util.SystemInfo

enum class DockerConnectionType {
  DOCKER_FOR_MAC,
  DOCKER_FOR_WINDOWS,
  UNIX_SOCKET,
  TCP,
  MINIKUBE,
  COLIMA,
  WSL,
  SSH,
  UNKNOWN;

  companion object {
    /**
     * Null or any unlisted id falls to UNKNOWN; matching is exact, so
     * "DockerTcpConnectionConfigurator" gives TCP but a differently cased id does not.
     */
    fun fromConfiguratorId(id: String?): DockerConnectionType {
      return when (id) {
        "DockerDefaultConnectionConfigurator" -> getLocalDockerConnectionType()
        "DockerTcpConnectionConfigurator" -> TCP
        "DockerSshConnectionConfigurator" -> SSH
        "DockerWslConnectionConfigurator" -> WSL
        "DockerColimaConnectionConfigurator" -> COLIMA
        "minikube" -> MINIKUBE
        else -> UNKNOWN
      }
    }

    /**
     * Mac is tested before the Unix branch because macOS also passes isUnix, so moving the Unix
     * test first would report UNIX_SOCKET on a Mac.
     */
    private fun getLocalDockerConnectionType(): DockerConnectionType {
      return when {
        SystemInfo.isWindows -> DOCKER_FOR_WINDOWS
        SystemInfo.isMac -> DOCKER_FOR_MAC
        SystemInfo.isUnix -> UNIX_SOCKET
        else -> UNKNOWN
      }
    }
  }
}
