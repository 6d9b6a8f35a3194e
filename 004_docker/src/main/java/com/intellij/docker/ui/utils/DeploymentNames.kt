package com.intellij.docker.ui.utils

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.deploymentSource.DockerSingletonDeploymentSourceType
import com.intellij.remoteServer.configuration.deployment.DeploymentSource

/** The name a deployment of this source shows while it runs; the source's own name for other source types. */
fun DeploymentSource.getDeploymentName(configuration: DockerDeploymentConfiguration): String =
  (type as? DockerSingletonDeploymentSourceType)?.getPresentableDeploymentName(configuration, null) ?: presentableName
