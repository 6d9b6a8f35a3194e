package com.intellij.docker.agent

import com.github.dockerjava.core.DefaultDockerClientConfig
import com.github.dockerjava.httpclient5.ApacheDockerHttpClient
import com.github.dockerjava.transport.DockerHttpClient
import java.net.Socket

/**
 * How to reach an engine: its host URL, an optional TLS certificates folder and the HTTP transport.
 */
interface DockerAgentConfig {
  val dockerHost: String
  val certificatesPath: String?
  val customHttpClient: () -> DockerHttpClient

  /** An engine at a URL (unix://, tcp://, npipe://), with TLS when a certificates folder is given. */
  open class Impl(override val dockerHost: String, override val certificatesPath: String?) : DockerAgentConfig {
    /**
     * A lambda, so each call builds a new transport from the host and certificates folder.
     */
    override val customHttpClient: () -> DockerHttpClient = {
      val clientConfig = DefaultDockerClientConfig.createDefaultConfigBuilder()
        .withDockerHost(dockerHost)
        .withDockerTlsVerify(!certificatesPath.isNullOrBlank())
        .apply { if (!certificatesPath.isNullOrBlank()) withDockerCertPath(certificatesPath) }
        .build()
      ApacheDockerHttpClient.Builder()
        .dockerHost(clientConfig.dockerHost)
        .sslConfig(clientConfig.sslConfig)
        .build()
    }
  }

  /** An engine reached through a socket made on demand (for example a process speaking the API on its stdio). */
  class WithConnectionViaSocket(private val socketFactory: () -> Socket) : DockerAgentConfig {
    /**
     * This URL is fixed; connections come from socketFactory through SocketDockerHttpClient.
     */
    override val dockerHost: String get() = "tcp://localhost:2375"
    /**
     * No TLS on socket connections.
     */
    override val certificatesPath: String? get() = null
    override val customHttpClient: () -> DockerHttpClient = { SocketDockerHttpClient(socketFactory) }
  }
}
