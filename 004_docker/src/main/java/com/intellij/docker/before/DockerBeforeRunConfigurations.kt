package com.intellij.docker.before

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.deployment.DockerRunConfig
import com.intellij.execution.configurations.RunProfile
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration

/** This profile as a Docker deploy run configuration (Docker server type, Docker source), or null. */
internal fun RunProfile.asDockerRunConfiguration(): DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration>? =
  (this as? DeployToServerRunConfiguration<*, *>)?.let { DockerRunConfig.wrapImpl(it) { _, _, _ -> it } }?.let {
    // The cast is unchecked. Type arguments are erased at runtime, so a wrong pair would only fail
    // where the values are used.
    @Suppress("UNCHECKED_CAST")
    it as DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration>
  }

/** Docker deployments run under the Run and Debug executors only. */
internal fun String.isDockerCompatibleExecutor(): Boolean = this == "Run" || this == "Debug"
