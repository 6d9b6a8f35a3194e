/*
 * Pairs a docker-java client with the HTTP transport it runs on, so one close releases both. The
 * companion turns an agent connection config and a chosen API version into the client config that
 * the client is built from.
 */
package com.intellij.docker.agent.impl

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.core.DefaultDockerClientConfig
import com.github.dockerjava.core.DockerClientConfig
import com.github.dockerjava.core.DockerClientImpl
import com.github.dockerjava.core.RemoteApiVersion
import com.github.dockerjava.transport.DockerHttpClient
import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.agent.DockerAgentContext
import com.intellij.docker.agent.fix.HackedDefaultDockerCmdExecFactory

/**
 * The docker-java client of one connection, built on the given transport with the command
 * factory that understands wait conditions.
 */
class DockerClientExtImpl(config: DockerClientConfig, private val httpClient: DockerHttpClient) : DockerAgentContext.DockerClientExt {
  @Suppress("DEPRECATION")
  override val dockerClient: DockerClient = DockerClientImpl.getInstance(config)
    .withDockerCmdExecFactory(HackedDefaultDockerCmdExecFactory.createFactory(httpClient, config.objectMapper))

  /**
   * The transport is closed as well, since it was handed in separately from the client built over
   * it.
   */
  override fun close() {
    dockerClient.close()
    httpClient.close()
  }

  companion object {
    fun buildClientConfig(connectionConfig: DockerAgentConfig, remoteApiVersion: RemoteApiVersion): DefaultDockerClientConfig {
      val certificatesPath = connectionConfig.certificatesPath
      val builder = DefaultDockerClientConfig.createDefaultConfigBuilder()
        .withDockerHost(connectionConfig.dockerHost)
        .withApiVersion(remoteApiVersion)
        .withDockerTlsVerify(!certificatesPath.isNullOrBlank())
      if (!certificatesPath.isNullOrBlank()) builder.withDockerCertPath(certificatesPath)
      return builder.build()
    }
  }
}
