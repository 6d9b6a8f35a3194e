package com.intellij.docker.utils

import com.intellij.docker.deployment.DockerRunConfig
import com.intellij.execution.RunManager
import com.intellij.openapi.project.Project

/** The project's Docker run configurations, in the run manager's order. */
fun Project.getDockerRunConfigs(): List<DockerRunConfig.Wrapper> =
  RunManager.getInstance(this).allSettings.mapNotNull { DockerRunConfig.Wrapper.wrapIfDocker(it) }
