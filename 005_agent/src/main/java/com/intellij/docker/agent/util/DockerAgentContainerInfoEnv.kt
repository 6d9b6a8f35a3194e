package com.intellij.docker.agent.util

import com.intellij.docker.agent.impl.DockerAgentContainerInfo
import com.intellij.docker.agent.settings.DockerEnvVar

/** The environment the inspected container was created with. */
fun DockerAgentContainerInfo.getEnvVars(): Array<DockerEnvVar>? = inspection.getEnvVars()
