package com.intellij.docker.agent

import com.github.dockerjava.api.model.AuthConfig

/** Credentials for a registry: user, password, e-mail and the server they are sent to. */
class DockerAuthConfig(username: String?, password: String?, email: String?, serverAddress: String?) : AuthConfig() {
  /**
   * The server address becomes the registry address; any of the four may be null.
   */
  init {
    withUsername(username)
    withPassword(password)
    withEmail(email)
    withRegistryAddress(serverAddress)
  }
}
