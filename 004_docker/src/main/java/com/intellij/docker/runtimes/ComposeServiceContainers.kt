package com.intellij.docker.runtimes

import com.intellij.docker.agent.DockerAgentContainerState

/** False for a service with no containers. */
fun ComposeServiceRuntime.isAnyContainerRunning(): Boolean = containers.any { it.isRunning }

/** A running container whose health check passes. */
fun ComposeServiceRuntime.isAnyContainerHealthy(): Boolean =
  containers.any { it.agentContainer.containerState.value == DockerAgentContainerState.Running.Healthy }

/** A running container whose health check fails. */
fun ComposeServiceRuntime.isAnyContainerUnhealthy(): Boolean =
  containers.any { it.agentContainer.containerState.value == DockerAgentContainerState.Running.Unhealthy }

/**
 * Counts containers in any state, so a service whose containers are all stopped still has
 * containers.
 */
val ComposeServiceRuntime.isContainsContainers: Boolean
  get() = containers.isNotEmpty()

/** The project's services that have containers (services only named in a compose file have none). */
val ComposeApplicationRuntime.servicesWithContainers: List<ComposeServiceRuntime>
  get() = serviceRuntimes.filter { it.isContainsContainers }
