/*
 * Runs a command inside an agent container through the container agent's Docker command-line
 * facade and hands back the started process.
 */
@file:JvmName("DockerCliKt")

package com.intellij.docker.agent.cli

import com.intellij.docker.agent.DockerAgentContainer

/**
 * Passes the arguments straight to execInContainer with this container's id, and returns only the
 * raw Process from its result.
 */
suspend fun DockerAgentContainer.execUsingCli(
  command: List<String>,
  envs: Map<String, String> = mapOf(),
  user: String? = null,
  workDirectory: String? = null,
): Process = agent.cliFacade.docker().execInContainer(containerId, command, envs, user, workDirectory).process
