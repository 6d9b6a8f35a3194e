package com.intellij.docker.agent

import com.github.dockerjava.api.command.PullImageCmd
import com.github.dockerjava.api.model.AuthConfig
import com.intellij.docker.agent.impl.AuthConfigEx

/**
 * A repository and tag to pull or push, with the credentials to use, if any.
 */
data class DockerAgentRepositoryConfig @JvmOverloads constructor(
  val qualifiedRepository: String,
  val tag: String?,
  val authConfig: AuthConfig? = null,
) {
  val qualifiedTag: String get() = qualifiedRepository + ":" + (tag ?: "latest")
}

/** A pull command for the repository and tag (latest when none is given). */
fun DockerAgent.preparePullImageCmd(config: DockerAgentRepositoryConfig): PullImageCmd {
  val cmd = dockerClient.pullImageCmd(config.qualifiedRepository).withTag(config.tag ?: "latest")
  config.authConfig?.let { cmd.withAuthConfig(AuthConfigEx(it)) }
  return cmd
}
